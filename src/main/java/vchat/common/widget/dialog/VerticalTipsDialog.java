/*
 * Inflates dialog_vertical_tips and applies a TipsDialogBuilder to it once, in the private
 * constructor. Each look setting is applied only when it differs from its unset value (0 for
 * resource ids and sizes, null for colors), so anything left unset keeps the layout's default.
 * Both buttons route clicks through onButtonClick. The lambdas hold the builder and read its
 * listeners at click time.
 */
package vchat.common.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import vchat.common.R;

/**
 * A tips dialog whose buttons are stacked: an optional icon, a title and a content text, then the
 * right (main) button above the left (secondary) one. Built with {@link #builder()}. A button
 * whose listener is missing or returns false closes the dialog; a button with an empty text is
 * not shown.
 */
public class VerticalTipsDialog extends BaseDialog {

    public static TipsDialogBuilder builder() {
        return new TipsDialogBuilder();
    }

    /**
     * Private, so dialogs are created only through TipsDialogBuilder.build.
     */
    private VerticalTipsDialog(@NonNull Context context, TipsDialogBuilder builder) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_vertical_tips);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCancelable(builder.cancelable);

        if (builder.backgroundRes != 0) {
            findViewById(R.id.vertical_tips_root).setBackgroundResource(builder.backgroundRes);
        }
        ImageView icon = findViewById(R.id.vertical_tips_icon);
        // With no icon id, the view keeps the visibility set in the layout.
        if (builder.iconRes != 0) {
            icon.setImageResource(builder.iconRes);
            icon.setVisibility(View.VISIBLE);
        }

        TextView title = findViewById(R.id.vertical_tips_title);
        // The title comes only from a resource; with titleRes 0 it is null and the title view is
        // hidden.
        showText(title, builder.titleRes != 0 ? context.getString(builder.titleRes) : null);
        // Sizes are in sp; 0 or less keeps the layout size.
        if (builder.titleSize > 0) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.titleSize);
        }
        // The color is boxed, so null means none was set, and any int color, even 0, is applied.
        if (builder.titleColor != null) {
            title.setTextColor(builder.titleColor);
        }

        TextView content = findViewById(R.id.vertical_tips_content);
        // The content resource wins over the string when its id is non-zero.
        showText(content, builder.contentRes != 0 ? context.getString(builder.contentRes) : builder.content);
        if (builder.contentSize > 0) {
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.contentSize);
        }

        TextView right = findViewById(R.id.vertical_tips_right);
        // The right button's text comes only from a resource; with none set, the layout's label
        // stays.
        if (builder.rightTextRes != 0) {
            right.setText(builder.rightTextRes);
        }
        if (builder.rightBackgroundRes != 0) {
            right.setBackgroundResource(builder.rightBackgroundRes);
        }
        if (builder.rightTextColor != null) {
            right.setTextColor(builder.rightTextColor);
        }
        if (builder.rightTextSize > 0) {
            right.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.rightTextSize);
        }
        // Only rightVisible decides this; unlike the left button, the text is not checked.
        right.setVisibility(builder.rightVisible ? View.VISIBLE : View.GONE);
        right.setOnClickListener(v -> onButtonClick(builder.rightListener, v));

        TextView left = findViewById(R.id.vertical_tips_left);
        if (builder.leftText != null) {
            left.setText(builder.leftText);
        }
        // Only the empty string hides the button by its text. A null leftText keeps the layout's
        // label and leaves the button shown while leftVisible is true: setLeftText("") hides it,
        // setLeftText(null) does not.
        boolean leftShown = builder.leftVisible && !"".equals(builder.leftText);
        left.setVisibility(leftShown ? View.VISIBLE : View.GONE);
        left.setOnClickListener(v -> onButtonClick(builder.leftListener, v));
    }

    private static void showText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Dismisses unless the listener returns true, so a listener can keep the dialog open.
     */
    private void onButtonClick(DialogBtnListener<VerticalTipsDialog> listener, View view) {
        if (listener == null || !listener.onClick(this, view)) {
            dismiss();
        }
    }

    /** Collects the texts, looks and listeners of a VerticalTipsDialog. */
    public static class TipsDialogBuilder {
        private int titleRes;
        private String content;
        private int contentRes;
        private int iconRes;
        private int backgroundRes;
        private int titleSize;
        private Integer titleColor;
        private int contentSize;
        private int rightTextRes;
        private int rightBackgroundRes;
        private Integer rightTextColor;
        private int rightTextSize;
        private boolean rightVisible = true;
        private String leftText;
        private boolean leftVisible = true;
        private boolean cancelable = true;
        private DialogBtnListener<VerticalTipsDialog> rightListener;
        private DialogBtnListener<VerticalTipsDialog> leftListener;

        public TipsDialogBuilder setTitle(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public TipsDialogBuilder setContent(String content) {
            this.content = content;
            this.contentRes = 0;
            return this;
        }

        /**
         * The string and resource setters clear each other, so the last one called decides the
         * content.
         */
        public TipsDialogBuilder setContent(int contentRes) {
            this.contentRes = contentRes;
            this.content = null;
            return this;
        }

        /** Image shown above the title. */
        public TipsDialogBuilder setIcon(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        /** Background drawable of the whole dialog. */
        public TipsDialogBuilder setBackground(int backgroundRes) {
            this.backgroundRes = backgroundRes;
            return this;
        }

        /** Title size in sp. */
        public TipsDialogBuilder setTitleSize(int titleSize) {
            this.titleSize = titleSize;
            return this;
        }

        public TipsDialogBuilder setTitleColor(int titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        /** Content size in sp. */
        public TipsDialogBuilder setContentSize(int contentSize) {
            this.contentSize = contentSize;
            return this;
        }

        public TipsDialogBuilder setRightText(int rightTextRes) {
            this.rightTextRes = rightTextRes;
            return this;
        }

        public TipsDialogBuilder setRightBackground(int rightBackgroundRes) {
            this.rightBackgroundRes = rightBackgroundRes;
            return this;
        }

        public TipsDialogBuilder setRightTextColor(int rightTextColor) {
            this.rightTextColor = rightTextColor;
            return this;
        }

        /** Right button text size in sp. */
        public TipsDialogBuilder setRightTextSize(int rightTextSize) {
            this.rightTextSize = rightTextSize;
            return this;
        }

        /** Whether the right button is shown; true by default. */
        public TipsDialogBuilder setRightVisible(boolean rightVisible) {
            this.rightVisible = rightVisible;
            return this;
        }

        /** Text of the left button; an empty text hides it. */
        public TipsDialogBuilder setLeftText(String leftText) {
            this.leftText = leftText;
            return this;
        }

        /** Whether the left button is shown; true by default. */
        public TipsDialogBuilder setLeftVisible(boolean leftVisible) {
            this.leftVisible = leftVisible;
            return this;
        }

        /** True shows only the right button. */
        public TipsDialogBuilder setSingleButton(boolean singleButton) {
            // Writes the same field as setLeftVisible, so whichever of the two is called last
            // wins.
            this.leftVisible = !singleButton;
            return this;
        }

        /** Whether back and a touch outside close the dialog; true by default. */
        public TipsDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public TipsDialogBuilder setRightListener(DialogBtnListener<VerticalTipsDialog> rightListener) {
            this.rightListener = rightListener;
            return this;
        }

        public TipsDialogBuilder setLeftListener(DialogBtnListener<VerticalTipsDialog> leftListener) {
            this.leftListener = leftListener;
            return this;
        }

        /**
         * Each call makes a new dialog that reads this builder, so several dialogs built from one
         * builder share its listeners.
         */
        public VerticalTipsDialog build(Context context) {
            return new VerticalTipsDialog(context, this);
        }
    }
}
