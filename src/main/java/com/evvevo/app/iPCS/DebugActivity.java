/*
 * Shows the text held by MyLog in a scrolling view and keeps it scrolled to the bottom. The clear,
 * close and refresh buttons are dispatched by view id in onClick.
 */
package com.evvevo.app.iPCS;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evvevo.partnerlibrary.MyLog;

public class DebugActivity extends AppCompatActivity {
    TextView logView = null;
    ScrollView scrollView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        logView = findViewById(R.id.debugListView);
        scrollView = findViewById(R.id.debugScrollView);

        updateLog();
    }

    /**
     * Ids other than the three buttons are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.debugClear:
                clearLog();

                break;

            case R.id.debugClose:
                finish();

                break;

            case R.id.debugRefresh:
                updateLog();

                break;
        }
    }

    /**
     * Empties both the screen and the stored logs held by MyLog.
     */
    void clearLog() {
        logView.setText("");

        MyLog.clearLogs();

        // Posting the scroll defers it until after layout, so logView's bottom reflects the new
        // text.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.smoothScrollTo(0, logView.getBottom());
            }
        });
    }

    void updateLog() {
        // Reads the whole stored log and shows it as one string, replacing what was shown before.
        String text = MyLog.readLogs().toString();

        logView.setText(text);

        scrollView.post(new Runnable() {
            public void run() {
                scrollView.smoothScrollTo(0, logView.getBottom());
            }
        });
    }
}
