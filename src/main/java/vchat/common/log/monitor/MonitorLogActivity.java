/*
 * Builds its views in code instead of from a layout: a selectable text view inside a scroll view,
 * titled "Monitor log".
 */
package vchat.common.log.monitor;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the log lines monitored users' apps mirrored to this account (MonitorDataManager), one a
 * line, re-read each time the screen comes back.
 */
public class MonitorLogActivity extends AppCompatActivity {

    private TextView logText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        logText = new TextView(this);
        // Converts 12dp to pixels; at density 2.0 that is 24px on each side.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        logText.setPadding(pad, pad, pad, pad);
        logText.setTextIsSelectable(true);
        scroll.addView(logText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        setTitle("Monitor log");
    }

    @Override
    protected void onResume() {
        super.onResume();
        StringBuilder text = new StringBuilder();
        // The list is a CopyOnWriteArrayList, so lines added while this loop runs don't disturb
        // the iteration.
        for (String line : MonitorDataManager.getInstance().getLines()) {
            text.append(line).append('\n');
        }
        // An empty list shows a placeholder instead of a blank screen.
        logText.setText(text.length() == 0 ? "No monitor log yet" : text);
    }
}
