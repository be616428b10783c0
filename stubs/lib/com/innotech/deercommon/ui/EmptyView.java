/* Stand-in for the in-house deercommon empty-state view (not served), written from its callers: a
 * vertical LinearLayout built in code with an image, a hint text and a button (hidden until
 * setButton gives it a label and a click listener). setMarginTop pads the top, in dp. */
package com.innotech.deercommon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lays out an image, a hint line and a button from top to bottom, centred horizontally. The image
 * stays hidden until setImageResource is called, while the hint text shows from the start in grey
 * at 14sp. All spacing goes through dp(), which rounds the scaled pixel size.
 */
public class EmptyView extends LinearLayout {

    private final ImageView imageView;
    private final TextView hintText;
    private final TextView hintButton;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        imageView = new ImageView(context);
        imageView.setVisibility(GONE);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        hintText = new TextView(context);
        hintText.setGravity(Gravity.CENTER);
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        hintText.setTextColor(0xFF999999);
        LayoutParams textLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLp.topMargin = dp(12);
        addView(hintText, textLp);

        hintButton = new TextView(context);
        hintButton.setGravity(Gravity.CENTER);
        hintButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        hintButton.setPadding(dp(20), dp(8), dp(20), dp(8));
        hintButton.setVisibility(GONE);
        LayoutParams buttonLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLp.topMargin = dp(16);
        addView(hintButton, buttonLp);
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
        imageView.setVisibility(VISIBLE);
    }

    public void setHintText(CharSequence text) {
        hintText.setText(text);
        hintText.setVisibility(VISIBLE);
    }

    public void setButton(CharSequence text, View.OnClickListener listener) {
        hintButton.setText(text);
        hintButton.setOnClickListener(listener);
        hintButton.setVisibility(VISIBLE);
    }

    /** Moves the content down by the given number of dp. */
    public void setMarginTop(int marginTopDp) {
        setPadding(getPaddingLeft(), dp(marginTopDp), getPaddingRight(), getPaddingBottom());
    }

    public TextView getHintText() {
        return hintText;
    }

    public TextView getHintButton() {
        return hintButton;
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
