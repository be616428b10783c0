package vchat.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import vchat.common.R;

/**
 * The "watch a video to get it free" button: an optional video icon, a title and the count of
 * free chances left. While an ad loads it shows a spinner instead and ignores taps.
 */
public class AdGetFreeView extends FrameLayout {

    private final View content;
    private final View videoIcon;
    private final TextView title;
    private final TextView leftCount;
    private final View loading;

    public AdGetFreeView(@NonNull Context context) {
        this(context, null);
    }

    public AdGetFreeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdGetFreeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_ad_get_free, this, true);
        content = findViewById(R.id.ad_get_free_content);
        videoIcon = findViewById(R.id.ad_get_free_video_icon);
        title = findViewById(R.id.ad_get_free_title);
        leftCount = findViewById(R.id.ad_get_free_left);
        loading = findViewById(R.id.ad_get_free_loading);
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.dialog_shape_bg_ad_get_free);
        }
    }

    public void setBg(int drawableRes) {
        setBackgroundResource(drawableRes);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /** Title size in sp. */
    public void setTitleSize(int size) {
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void showVideoIcon(boolean show) {
        videoIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Shows "(n left)" after the title; 0 or less hides it. */
    public void setLeftCount(int count) {
        if (count > 0) {
            leftCount.setText(getContext().getString(R.string.dialog_ad_get_free_left, count));
            leftCount.setVisibility(View.VISIBLE);
        } else {
            leftCount.setVisibility(View.GONE);
        }
    }

    /** Space in px above and below the title row. */
    public void setContentPadding(int top, int bottom) {
        content.setPadding(content.getPaddingLeft(), top, content.getPaddingRight(), bottom);
    }

    public void showLoading() {
        content.setVisibility(View.INVISIBLE);
        loading.setVisibility(View.VISIBLE);
        setEnabled(false);
    }

    public void hideLoading() {
        loading.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
        setEnabled(true);
    }

    @Override
    public boolean performClick() {
        // no second ad request while one is loading
        return isEnabled() && super.performClick();
    }
}
