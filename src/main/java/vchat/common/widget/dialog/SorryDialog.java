/*
 * Builds in code a white card with a title, a message and a Try again button, all texts from
 * string resources. The button closes the dialog and then runs the optional onTryAgain listener.
 */
package vchat.common.widget.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.kevin.core.utils.DensityUtil;

import vchat.common.R;

/**
 * Tells the user the lucky wheel gave nothing; "Try again" closes it and runs onTryAgain.
 */
public class SorryDialog extends BaseDialog {

    public SorryDialog(@NonNull Context context, View.OnClickListener onTryAgain) {
        super(context);
        // 20 dp in pixels for the card padding; half of it spaces the message from the title and
        // the button.
        int pad = DensityUtil.dip2px(context, 20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setText(R.string.home_sorry_title);
        title.setTextSize(18);
        title.setTextColor(0xFF212121);
        root.addView(title);
        TextView content = new TextView(context);
        content.setText(R.string.home_sorry_content);
        content.setGravity(Gravity.CENTER);
        content.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(content);
        Button again = new Button(context);
        again.setText(R.string.home_sorry_again);
        again.setOnClickListener(v -> {
            // Dismissed first, so by the time onTryAgain runs this dialog is already closing.
            dismiss();
            // A null listener is allowed; the button then only closes the dialog.
            if (onTryAgain != null) {
                onTryAgain.onClick(v);
            }
        });
        root.addView(again);
        setContentView(root);
    }
}
