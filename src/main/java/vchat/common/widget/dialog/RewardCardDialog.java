/*
 * Builds a white vertical card in code: a title, a large orange count, the content text, and an Ok
 * button that only dismisses. Both texts come from string resources, while count is an already
 * formatted string.
 */
package vchat.common.widget.dialog;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.kevin.core.utils.DensityUtil;

import vchat.common.R;

/**
 * Shows a reward of cards the user just got: a title, the count (e.g. "x3") and what the cards
 * are for; "Ok" closes it.
 */
public class RewardCardDialog extends BaseDialog {

    public RewardCardDialog(@NonNull Context context, @StringRes int title, String count, @StringRes int content) {
        super(context);
        // 20 dp in pixels, used as card padding; half of it separates the rows, e.g. 60 px and 30
        // px at density 3.0.
        int pad = DensityUtil.dip2px(context, 20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(18);
        titleView.setTextColor(0xFF212121);
        root.addView(titleView);
        TextView countView = new TextView(context);
        // Shown exactly as passed; no formatting is added here.
        countView.setText(count);
        countView.setTextSize(28);
        countView.setTextColor(0xFFFD4109);
        countView.setPadding(0, pad / 2, 0, 0);
        root.addView(countView);
        TextView contentView = new TextView(context);
        contentView.setText(content);
        contentView.setGravity(Gravity.CENTER);
        contentView.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(contentView);
        Button ok = new Button(context);
        ok.setText(R.string.ok);
        // Ok only closes the dialog; no callback is run.
        ok.setOnClickListener(v -> dismiss());
        root.addView(ok);
        setContentView(root);
    }
}
