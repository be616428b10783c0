/*
 * Builds its view in code as a white column with the invitation text and one button. The button
 * posts a TabChangeEvent for the video match tab on the default EventBus, then dismisses. The tab
 * switch itself is left to whatever subscribes to that event.
 */
package vchat.common.widget.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kevin.core.utils.DensityUtil;

import org.greenrobot.eventbus.EventBus;

import vchat.common.R;
import vchat.common.mvp.CenterFragmentDialog;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;
import vchat.common.voice.tab.TabChangeEvent;

/**
 * Invites a user who keeps refreshing the newbie list to try the video match; the button switches
 * the home screen to the video match tab.
 */
public class ToMatchDialog extends CenterFragmentDialog<ForegroundPresenter<ForegroundView>> {

    /** The home screen's video match tab. */
    private static final int TAB_VIDEO_MATCH = 1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 20 dp in pixels, taken from the inflater's context because no layout is inflated; half
        // of it separates the text from the button.
        int pad = DensityUtil.dip2px(inflater.getContext(), 20);
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setPadding(pad, pad, pad, pad);
        TextView content = new TextView(inflater.getContext());
        content.setText(R.string.home_to_match_content);
        content.setTextSize(16);
        content.setGravity(Gravity.CENTER);
        content.setPadding(0, 0, 0, pad / 2);
        root.addView(content);
        Button go = new Button(inflater.getContext());
        go.setText(R.string.home_to_match_go);
        go.setOnClickListener(v -> {
            // The event is posted first and the dialog dismisses afterwards; any subscriber
            // registered on the default bus for TabChangeEvent receives it.
            EventBus.getDefault().post(new TabChangeEvent(TAB_VIDEO_MATCH));
            dismiss();
        });
        root.addView(go);
        return root;
    }
}
