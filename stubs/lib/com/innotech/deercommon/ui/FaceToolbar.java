/* Stand-in for the in-house deercommon title bar (not served), written from its callers: a
 * RelativeLayout built in code. Left group: back image, left text (replaces the image) and the
 * title; a centred title; on the right a text (direct child, hidden until set) and a group of two
 * images, the first with a red dot. Left/back listeners go to the back image and left text; the
 * right listener goes to the right text and the first right image. Without a left listener the back
 * image calls the host activity's onBackPressed. Title colours take colour resource ids. A second
 * left title after the title (getLeftSecondTitle) is hidden until the caller shows it. */
package com.innotech.deercommon.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Builds the whole bar in the constructor, then hands out its child views through getters so
 * callers can style them directly. Every title setter except setCenterTitle writes the left title,
 * and setTitleColorRes resolves one colour and applies it to both titles. Setting any left
 * listener replaces the built-in back handler on the image, so passing null leaves the back image
 * doing nothing. setRightImage1 reveals the whole right group, including the second image, which
 * sits before the first. The red dot stays hidden until a caller shows getRightDotImage. Sizes go
 * through dp(): for example, 44 at density 2 gives 88 pixels.
 */
public class FaceToolbar extends RelativeLayout {

    private final ImageView leftImage;
    private final TextView leftText;
    private final TextView leftTitle;
    private final TextView leftSecondTitle;
    private final TextView centerTitle;
    private final TextView rightText;
    private final LinearLayout rightLayout;
    private final ImageView rightImage1;
    private final ImageView rightImage2;
    private final ImageView rightDotImage;

    public FaceToolbar(Context context) {
        this(context, null);
    }

    public FaceToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(dp(48));

        LinearLayout leftLayout = new LinearLayout(context);
        leftLayout.setOrientation(LinearLayout.HORIZONTAL);
        leftLayout.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams leftLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        leftLp.addRule(ALIGN_PARENT_START);
        leftLp.addRule(CENTER_VERTICAL);
        addView(leftLayout, leftLp);

        leftImage = new ImageView(context);
        leftImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        leftImage.setPadding(dp(10), dp(10), dp(10), dp(10));
        leftImage.setOnClickListener(v -> {
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).onBackPressed();
            }
        });
        leftLayout.addView(leftImage, new LinearLayout.LayoutParams(dp(44), dp(44)));

        leftText = new TextView(context);
        leftText.setGravity(Gravity.CENTER_VERTICAL);
        leftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        leftText.setPadding(dp(12), 0, dp(12), 0);
        leftText.setVisibility(GONE);
        leftLayout.addView(leftText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        leftTitle = new TextView(context);
        leftTitle.setGravity(Gravity.CENTER_VERTICAL);
        leftTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        leftTitle.setSingleLine(true);
        leftTitle.setEllipsize(TextUtils.TruncateAt.END);
        leftLayout.addView(leftTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        leftSecondTitle = new TextView(context);
        leftSecondTitle.setGravity(Gravity.CENTER_VERTICAL);
        leftSecondTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        leftSecondTitle.setPadding(dp(4), 0, 0, 0);
        leftSecondTitle.setVisibility(GONE);
        leftLayout.addView(leftSecondTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        centerTitle = new TextView(context);
        centerTitle.setGravity(Gravity.CENTER);
        centerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        centerTitle.setSingleLine(true);
        centerTitle.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams centerLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        centerLp.addRule(CENTER_IN_PARENT);
        addView(centerTitle, centerLp);

        rightText = new TextView(context);
        rightText.setGravity(Gravity.CENTER);
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rightText.setPadding(dp(12), 0, dp(12), 0);
        rightText.setVisibility(GONE);
        LayoutParams rightTextLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        rightTextLp.addRule(ALIGN_PARENT_END);
        rightTextLp.addRule(CENTER_VERTICAL);
        rightTextLp.setMarginEnd(dp(12));
        addView(rightText, rightTextLp);

        rightLayout = new LinearLayout(context);
        rightLayout.setOrientation(LinearLayout.HORIZONTAL);
        rightLayout.setGravity(Gravity.CENTER_VERTICAL);
        rightLayout.setVisibility(GONE);
        LayoutParams rightLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        rightLp.addRule(ALIGN_PARENT_END);
        rightLp.addRule(CENTER_VERTICAL);
        addView(rightLayout, rightLp);

        rightImage2 = new ImageView(context);
        rightImage2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        rightImage2.setPadding(dp(10), dp(10), dp(10), dp(10));
        rightLayout.addView(rightImage2, new LinearLayout.LayoutParams(dp(44), dp(44)));

        FrameLayout image1Frame = new FrameLayout(context);
        rightLayout.addView(image1Frame, new LinearLayout.LayoutParams(dp(44), dp(44)));
        rightImage1 = new ImageView(context);
        rightImage1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        rightImage1.setPadding(dp(10), dp(10), dp(10), dp(10));
        image1Frame.addView(rightImage1, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rightDotImage = new ImageView(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(0xFFFF3B30);
        rightDotImage.setImageDrawable(dot);
        rightDotImage.setVisibility(GONE);
        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(dp(8), dp(8), Gravity.TOP | Gravity.END);
        dotLp.topMargin = dp(8);
        dotLp.setMarginEnd(dp(8));
        image1Frame.addView(rightDotImage, dotLp);
    }

    public ImageView getLeftImage() {
        return leftImage;
    }

    public TextView getLeftTitle() {
        return leftTitle;
    }

    /** A second text after the title (hidden until shown), e.g. a count. */
    public TextView getLeftSecondTitle() {
        return leftSecondTitle;
    }

    public TextView getRightText() {
        return rightText;
    }

    public LinearLayout getRightLayout() {
        return rightLayout;
    }

    public ImageView getRightImage1() {
        return rightImage1;
    }

    public ImageView getRightImage2() {
        return rightImage2;
    }

    public ImageView getRightDotImage() {
        return rightDotImage;
    }

    public void setTitle(CharSequence title) {
        leftTitle.setText(title);
    }

    public void setLeftTitle(CharSequence title) {
        setTitle(title);
    }

    public void setTitleText(CharSequence title) {
        setTitle(title);
    }

    public void setTitleRes(int titleRes) {
        leftTitle.setText(titleRes);
    }

    public void setCenterTitle(CharSequence title) {
        centerTitle.setText(title);
    }

    public void setTitleColor(int colorRes) {
        setTitleColorRes(colorRes);
    }

    public void setTitleColorRes(int colorRes) {
        int color = ContextCompat.getColor(getContext(), colorRes);
        leftTitle.setTextColor(color);
        centerTitle.setTextColor(color);
    }

    public void setLeftImage(int resId) {
        leftImage.setImageResource(resId);
        leftImage.setVisibility(VISIBLE);
    }

    /** Shows a text in place of the back image. */
    public void setLeftText(CharSequence text) {
        leftText.setText(text);
        leftText.setVisibility(VISIBLE);
        leftImage.setVisibility(GONE);
    }

    public void setRightText(CharSequence text) {
        rightText.setText(text);
        rightText.setVisibility(VISIBLE);
    }

    public void setRightImage1(int resId) {
        rightImage1.setImageResource(resId);
        rightImage1.setVisibility(VISIBLE);
        rightLayout.setVisibility(VISIBLE);
    }

    public void setOnLeftClickListener(View.OnClickListener listener) {
        leftImage.setOnClickListener(listener);
        leftText.setOnClickListener(listener);
    }

    public void setLeftClickListener(View.OnClickListener listener) {
        setOnLeftClickListener(listener);
    }

    public void setOnBackClickListener(View.OnClickListener listener) {
        setOnLeftClickListener(listener);
    }

    public void setBackClickListener(View.OnClickListener listener) {
        setOnLeftClickListener(listener);
    }

    public void setOnRightClickListener(View.OnClickListener listener) {
        rightText.setOnClickListener(listener);
        rightImage1.setOnClickListener(listener);
    }

    public void setRightImage1ClickListener(View.OnClickListener listener) {
        rightImage1.setOnClickListener(listener);
    }

    public void setRightClickListener(View.OnClickListener listener) {
        setOnRightClickListener(listener);
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
