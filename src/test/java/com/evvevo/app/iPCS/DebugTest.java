/*
 * Tests DebugActivity and MyLog's static log without the server harness. The log and its enabled
 * flag are global, so each test sets the flag itself, and the second test clears and disables the
 * log when it ends.
 */
package com.evvevo.app.iPCS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evvevo.partnerlibrary.MyLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The debug log screen, and the log's own rules. */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    @Test
    public void showsRefreshesClearsAndCloses() {
        MyLog.enable(true);
        MyLog.i("Test", "first line");
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        TextView text = debug.findViewById(R.id.debugListView);
        // Each log line ends with ": tag - message" and a newline. Refresh rereads the log, and
        // clear empties both the view and MyLog's buffer.
        assertTrue(text.getText().toString().endsWith(": Test - first line\n"));
        MyLog.d("Test", "second line");
        debug.onClick(debug.findViewById(R.id.debugRefresh));
        assertTrue(text.getText().toString().contains("Test - second line"));
        debug.onClick(debug.findViewById(R.id.debugClear));
        assertEquals("", text.getText().toString());
        assertEquals("", MyLog.readLogs().toString());
        debug.onClick(debug.findViewById(R.id.debugClose));
        assertTrue(debug.isFinishing());
    }

    @Test
    public void keepsTheLast1024LinesOnlyWhileEnabled() {
        MyLog.enable(false);
        MyLog.clearLogs();
        MyLog.w("Test", "dropped");
        assertEquals("", MyLog.readLogs().toString());
        MyLog.enable(true);
        for (int i = 0; i < 1030; i++) {
            MyLog.i("Test", "line " + i);
        }
        String[] lines = MyLog.readLogs().toString().split("\n");
        assertEquals(1024, lines.length);
        assertTrue(lines[0].endsWith("line 6"));
        MyLog.clearLogs();
        MyLog.enable(false);
    }
}
