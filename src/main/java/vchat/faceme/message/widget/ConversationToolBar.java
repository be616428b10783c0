/*
 * Builds the bar's children in code in a fixed left-to-right order: back arrow, title avatar,
 * name, second title, level view, tip icon, a weighted spacer, then the three right icons. The
 * spacer takes all spare width, so everything added before it sits at the left and the right icons
 * sit at the right edge. The back arrow, name and level view are visible from the start. The
 * avatar, second title and tip icon stay hidden until a caller changes them through the getters,
 * and setRightImageN shows a right icon.
 */
package vchat.faceme.message.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.kevin.core.imageloader.FaceImageView;

import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.widget.UserNameView;
import vchat.common.widget.main.MyLevelView;

/**
 * Title bar of a chat: back arrow, the partner's (or group's) avatar, name, level, a second title
 * (the member count of a group) and a state icon (blocked, muted), then up to three action icons
 * on the right. Right icons stay hidden until a picture is set.
 */
public class ConversationToolBar extends LinearLayout {

    private final AppCompatImageView leftImage;
    private final TitleImage leftTitleImage;
    private final UserNameView leftTitle;
    private final TextView leftSecondTitle;
    private final MyLevelView myLevelView;
    private final AppCompatImageView leftTipImage;
    private final AppCompatImageView rightImage1;
    private final AppCompatImageView rightImage2;
    private final AppCompatImageView rightImage3;

    public ConversationToolBar(Context context) {
        this(context, null);
    }

    public ConversationToolBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(dp(52));
        // Back and right icons are 40 dp squares padded 8 dp on each side, leaving a 24 dp area
        // for the glyph.
        int icon = dp(40);
        int pad = dp(8);

        leftImage = new AppCompatImageView(context);
        // The back arrow comes from the AppCompat library's own drawables, not this module's
        // resources.
        leftImage.setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        leftImage.setPadding(pad, pad, pad, pad);
        addView(leftImage, new LayoutParams(icon, icon));

        leftTitleImage = new TitleImage(context);
        leftTitleImage.setVisibility(GONE);
        addView(leftTitleImage, new LayoutParams(dp(34), dp(34)));

        leftTitle = new UserNameView(context);
        leftTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        leftTitle.setSingleLine(true);
        // 8 dp before the name separates it from the avatar, and 4 dp after it separates it from
        // the views that follow.
        leftTitle.setPadding(pad, 0, dp(4), 0);
        addView(leftTitle, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        leftSecondTitle = new TextView(context);
        leftSecondTitle.setVisibility(GONE);
        addView(leftSecondTitle, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        myLevelView = new MyLevelView(context);
        addView(myLevelView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        leftTipImage = new AppCompatImageView(context);
        leftTipImage.setVisibility(GONE);
        addView(leftTipImage, new LayoutParams(dp(18), dp(18)));

        // This empty view has width 0 and weight 1, so it absorbs the leftover width and pushes
        // the right icons to the end. Without it they would pack right after the tip icon.
        addView(new View(context), new LayoutParams(0, 1, 1f));

        // The icons are appended in this order, so rightImage1 is the leftmost of the three and
        // rightImage3 sits at the right edge.
        rightImage1 = rightIcon(context, icon, pad);
        rightImage2 = rightIcon(context, icon, pad);
        rightImage3 = rightIcon(context, icon, pad);
    }

    /**
     * Each right icon is added to the bar as it is made, so the order of calls sets their order on
     * screen.
     */
    private AppCompatImageView rightIcon(Context context, int size, int pad) {
        AppCompatImageView view = new AppCompatImageView(context);
        view.setPadding(pad, pad, pad, pad);
        view.setVisibility(GONE);
        addView(view, new LayoutParams(size, size));
        return view;
    }

    /**
     * Unlike the other widgets' dp helpers, this truncates rather than rounds. For example, 34 dp
     * at density 2.625 is 89.25, which gives 89 px.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setOnLeftClickListener(OnClickListener listener) {
        leftImage.setOnClickListener(listener);
    }

    /**
     * The getters hand out the live child views, so changes made through them show in the bar
     * directly.
     */
    public UserNameView getLeftTitle() {
        return leftTitle;
    }

    public TextView getLeftSecondTitle() {
        return leftSecondTitle;
    }

    public TitleImage getLeftTitleImage() {
        return leftTitleImage;
    }

    public MyLevelView getMyLevelView() {
        return myLevelView;
    }

    public AppCompatImageView getLeftTipImage() {
        return leftTipImage;
    }

    public AppCompatImageView getRightImage1() {
        return rightImage1;
    }

    public AppCompatImageView getRightImage2() {
        return rightImage2;
    }

    public AppCompatImageView getRightImage3() {
        return rightImage3;
    }

    public void setRightImage1(int resId) {
        showIcon(rightImage1, resId);
    }

    public void setRightImage2(int resId) {
        showIcon(rightImage2, resId);
    }

    public void setRightImage3(int resId) {
        showIcon(rightImage3, resId);
    }

    /**
     * Visibility is only ever set to VISIBLE here; no code in this class hides a right icon again,
     * so a caller must do that through its getter.
     */
    private static void showIcon(AppCompatImageView view, int resId) {
        view.setImageResource(resId);
        view.setVisibility(VISIBLE);
    }

    /**
     * The round avatar in the title, with a "LIVE" mark while a user is live.
     */
    public static class TitleImage extends FrameLayout {
        private final FaceImageView avatarView;
        private final TextView liveMark;

        public TitleImage(Context context) {
            super(context);
            avatarView = new FaceImageView(context);
            avatarView.asCircle();
            // The avatar fills the frame. The live mark is added after it, so it draws on top,
            // centred at the bottom.
            addView(avatarView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            liveMark = new TextView(context);
            liveMark.setText("LIVE");
            liveMark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            liveMark.setTextColor(Color.WHITE);
            liveMark.setBackgroundColor(0xFFFF3B5C);
            liveMark.setVisibility(GONE);
            addView(liveMark, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }

        public FaceImageView getAvatarView() {
            return avatarView;
        }

        /** Shows the user's avatar, marked while the user is live. */
        public void setOnlineUser(UserBase user) {
            avatarView.loadUrl(user.getThumbnailAvatar());
            // Only a User can show as live; any other UserBase clears the mark, so a view rebound
            // to another user never keeps a stale mark.
            liveMark.setVisibility(user instanceof User && ((User) user).isLive() ? VISIBLE : GONE);
        }

        public void hideLiveStatus() {
            // Clears the mark without touching the avatar.
            liveMark.setVisibility(GONE);
        }
    }
}
