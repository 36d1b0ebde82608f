/*
 * Writes every message to the Android log and, only while recording is enabled, also keeps it in
 * memory as a timestamped line. The in-memory list holds at most 1024 lines and drops the oldest
 * first. Every access to it is synchronized on one lock. readLogs returns the kept lines joined by
 * newlines, and clearLogs empties the list.
 */
package com.evvevo.partnerlibrary;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyLog {

    static final int LOG_MAX_SIZE = 1024;

    static final Integer lock = 0;

    static boolean enabled;
    static List<String> log = null;

    static {
        enabled = false;
    }

    static void init() {
        // Created lazily so that readLogs and clearLogs also work before logging has been enabled.
        if (log == null)
            log = new ArrayList(LOG_MAX_SIZE);
    }

    static public void enable(boolean on) {
        synchronized (lock) {
            init();
            if (enabled != on) {
                enabled = on;
            }
        }
    }

    static public void i(String tag, String msg) {
        Log.i(tag, msg);
        add(tag, msg);
    }

    static public void w(String tag, String msg) {
        Log.w(tag, msg);
        add(tag, msg);
    }

    static public void d(String tag, String msg) {
        Log.d(tag, msg);
        add(tag, msg);
    }

    static public void add(String tag, String msg) {
        synchronized (lock) {
            if (enabled) {
                init();
                // When the list is full, the first and oldest entry is removed before the new one
                // is appended.
                if (log.size() >= LOG_MAX_SIZE)
                    log.remove(0);
                Calendar calendar = Calendar.getInstance();
                Date now = calendar.getTime();
                String dts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now);
                log.add(dts + ": " + tag + " - " + msg);
            }
        }
    }

    static public StringBuilder readLogs() {
        StringBuilder sb = new StringBuilder();
        synchronized (lock) {
            init();
            for (String msg : log) {
                // Each stored entry begins with a timestamp, so charAt never sees an empty string.
                char last = msg.charAt(msg.length() - 1);
                sb.append(msg);
                if (last != '\n')
                    sb.append("\n");
            }
        }
        return sb;
    }

    static public void clearLogs() {
        synchronized (lock) {
            init();
            log.clear();
        }
    }

}
