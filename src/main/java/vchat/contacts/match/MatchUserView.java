/*
 * Displays one recommended user inside an inflated layout and routes taps to profile,
 * conversation, chat and follow actions. setUser stores the user and, only when the user id
 * changes, runs bindUser for the video, name, sign, sex, age and flag. It always runs refreshState
 * next, which sets the tag banner, the call and like controls and the one-shot SVGA effect. The
 * adapter's IMatchUser listener receives like, skip, chat and follow callbacks with the stored
 * position. Most methods read the user field without a null check, so setUser must run before
 * refreshState, releaseVideo or the background video calls.
 */
package vchat.contacts.match;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.kevin.core.app.KlCore;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.DensityUtil;
import com.kevin.core.utils.LogUtil;
import com.kevin.core.utils.StatusBarUtil;
import com.opensource.svgaplayer.SVGAImageView;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

import vchat.common.analytics.Analytics;
import vchat.common.constant.Values;
import vchat.common.entity.ChatTag;
import vchat.common.entity.RecommendUser;
import vchat.common.greendao.user.UserBg;
import vchat.common.manager.CountryManager;
import vchat.common.manager.LocalH5Provider;
import vchat.common.manager.MatchManager;
import vchat.common.manager.UserManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.widget.MatchFaceVideoView;
import vchat.common.widget.UserAvatarView;
import vchat.common.widget.UserConverOnlineTextView;
import vchat.common.widget.UserNameView;
import vchat.contacts.R;

/**
 * Shows one recommended user on the match screen.
 */
public class MatchUserView extends FrameLayout {

    AppCompatImageView likeImage;
    AppCompatImageView videoCallImage;

    /**
     * Set only through setBackClickListener; while it is null a tap on the back icon does nothing.
     */
    private BackClickListener backClickListener;

    /**
     * Callback fired from the back icon, which gets its click handler only in showBackButton.
     */
    public interface BackClickListener {
        void onBackClick();
    }

    FaceImageView countryView;
    AppCompatImageView sexIcon;
    AppCompatTextView age;

    LinearLayout onlineLayout;
    AppCompatTextView videoCost;
    AppCompatTextView costUnit;
    ImageView backIcon;

    AppCompatImageView vipLogo;

    AppCompatTextView signature;
    /**
     * May be null; every place that calls it checks first, so without a listener taps give no
     * callbacks and no 209 analytics events.
     */
    MatchAdapter.IMatchUser listener;
    ConstraintLayout callLayout;

    MatchFaceVideoView videoView;
    UserConverOnlineTextView userAvatar;
    UserNameView userName;
    LinearLayout attrLayout;
    LinearLayout recommendationLayout;
    ConstraintLayout tagLayout;
    UserAvatarView tagAvatar;
    TextView tagContent, tagIgnore;

    /**
     * Assigned only in setUser; the bind, refresh and video methods dereference it directly.
     */
    RecommendUser user;
    /**
     * Passed back with every listener callback and compared with MatchManager's current position
     * before the tag banner may appear after playback.
     */
    int position;
    SVGAImageView videoCallAnimation, svgaView;

    public MatchUserView(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Passes -1 as the default style attribute to the three-argument constructor.
        this(context, attrs, -1);
    }

    public MatchUserView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews();
    }

    /**
     * Hides the banner, asks the listener to skip this user, then opens the private conversation;
     * the conversation opens even when no listener is set.
     */
    private void onTagAcceptClick(View v) {
        tagLayout.setVisibility(GONE);
        if (listener != null) {
            listener.onSkipUser(user, position);
        }

        openConversation(user, false);
    }

    private void onTagIgnoreClick(View v) {
        tagLayout.setVisibility(GONE);
        if (listener != null) {
            listener.onSkipUser(user, position);
        }
    }

    /**
     * Does nothing when the user has no tag. With a tag it fills the banner, wires accept and
     * ignore, and slides the banner in.
     */
    private void showTag() {
        LogUtil.log("app_match", "开始显示tag消息，做动画");
        ChatTag chatTag = user.getTag();
        if (chatTag != null) {
            tagLayout.setVisibility(VISIBLE);
            tagAvatar.setUser(user);
            tagContent.setText(user.getShowNickname() + " " + chatTag.getListTips());
            tagLayout.setOnClickListener((v) -> onTagAcceptClick(v));
            tagIgnore.setOnClickListener((v) -> onTagIgnoreClick(v));

            // Animates translationY from minus 92dp up to 0, so the banner slides down into place
            // over 500 ms.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(tagLayout, View.TRANSLATION_Y,
                    -DensityUtil.dp2px(getContext(), 92), 0);
            objectAnimator.setDuration(500);
            objectAnimator.start();

            // Hide the tag again after a few seconds
            new Handler().postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              tagLayout.setVisibility(GONE);
                                          }
                                      },
                    5000);
        }
    }

    /**
     * Sends click event "208" with the user id as "uid", then routes to the conversation detail
     * page with the user's ry id and the private conversation type.
     */
    private void openConversation(RecommendUser user, boolean showInput) {
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getUserId()));
        Analytics.getInstance().trackClickWithParams("208", params);
        Postcard postcard = ARouter.getInstance().build("/message/conversation/detail");
        postcard.withString("targetId", user.getRyId());
        postcard.withInt("type", Values.CONVERSATION_PRIVATE);
        postcard.navigation(getContext());
    }


    /**
     * Routes to the contact detail page keyed by the numeric user id.
     */
    private void openProfile(RecommendUser user) {
        Postcard postcard = ARouter.getInstance().build("/contacts/detail");
        postcard.withLong("user_id", user.getUserId());
        postcard.navigation(getContext());
    }

    /**
     * Looks up the flag URL for the given index in doInBackground of the IExec passed to
     * RxTools2Kt.exec; onSuccess loads it into countryView, and onError leaves the flag view as it
     * was.
     */
    private void loadNationName(int index) {
        RxTools2Kt.exec(new IExec<String>() {
            @Override
            public String doInBackground() throws Exception {
                return CountryManager.Companion.getInstance().getCountryMap().get(index).getFlag();
            }

            @Override
            public void onSuccess(String msg) {
                countryView.loadUrl(msg);
            }

            @Override
            public void onError(@NotNull LocaleException error) {

            }
        });
    }

    private void initViews() {
        // Inflating with this as the root attaches the layout directly to this FrameLayout, so
        // every lookup below searches this view's own children.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.view_matchuser, this);

        videoView = root.findViewById(R.id.video_view);
        userAvatar = root.findViewById(R.id.user_avatar);
        userName = root.findViewById(R.id.user_name);
        vipLogo = root.findViewById(R.id.view_vip_logo);
        signature = root.findViewById(R.id.user_signature);
        ConstraintLayout bottomLayout = root.findViewById(R.id.bottom_layout);
        sexIcon = root.findViewById(R.id.user_sex_icon);
        age = root.findViewById(R.id.user_age);
        attrLayout = root.findViewById(R.id.user_attr_layout);
        recommendationLayout = root.findViewById(R.id.recommendation_layout);
        tagLayout = root.findViewById(R.id.tag_layout);
        tagAvatar = root.findViewById(R.id.tag_user_avatar);
        tagContent = root.findViewById(R.id.tag_content);
        tagIgnore = root.findViewById(R.id.tag_ignore);
        TextView tagAccept = root.findViewById(R.id.tag_accept);
        likeImage = root.findViewById(R.id.like_heart_img);
        videoCallImage = root.findViewById(R.id.match_videocall_img);
        countryView = root.findViewById(R.id.country_view);

        backIcon = root.findViewById(R.id.back_iv);

        callLayout = root.findViewById(R.id.call_layout);
        onlineLayout = root.findViewById(R.id.user_online_layout);
        LinearLayout costLayout = root.findViewById(R.id.user_cost_layout);
        videoCost = root.findViewById(R.id.video_cost);
        costUnit = root.findViewById(R.id.cost_unit);
        videoCallAnimation = root.findViewById(R.id.match_videocall_animation);
        svgaView = root.findViewById(R.id.svga_view);

        // The listener is installed once per view instance and reads the user and position fields
        // at play end, so it always acts on whichever user was bound last.
        videoView.setListener(new MatchFaceVideoView.IMatchVideoActon() {
            @Override
            public void onPlayStart() {
            }

            @Override
            public void onPlayEnd() {
                // Fires at most once per user: example, position 3 with current position 3, a tag,
                // not played and not ignored shows the tag. It then sets videoPlayed, so a replay
                // fails the isVideoPlayed check and nothing fires again.
                if (listener != null && user.getTag() != null && !user.isVideoPlayed() && !user.isTagIgnore()
                        && position == MatchManager.getInstance().getCurrentPosition()) {
                    user.setVideoPlayed(true);
                    showTag();
                    listener.onLikeUser(user, position);
                }
            }
        });
        // Hands the video view to MatchManager once, when the view is constructed.
        MatchManager.getInstance().addVideoView(videoView);
    }

    /**
     * Fills the parts that depend only on who the user is; setUser skips it when the same user id
     * is set again, so the video is not prepared twice.
     */
    private void bindUser() {
        // With a URL the new source is set, stopped and prepared; with no URL only stop is called
        // and no new source is set.
        if (!TextUtils.isEmpty(user.getRecommendVideo())) {
            videoView.setVideoUrl(user.getRecommendVideo());
            videoView.stop();
            videoView.prepare(true);
        } else {
            videoView.stop();
        }
        userAvatar.setLiveUser(user);

        userName.setText(user.getNickname());
        vipLogo.setVisibility(user.isVip() ? VISIBLE : GONE);

        // Called after setText with white from the app context, so bindUser receives the same user
        // whose nickname was just set.
        userName.bindUser(user, ContextCompat.getColor(KlCore.getAppContext(), R.color.white));

        if (TextUtils.isEmpty(user.getSign())) {
            signature.setVisibility(GONE);
        } else {
            signature.setVisibility(VISIBLE);
            signature.setText(user.getSign());
        }

        // Only sex value 1 gets the male background and icon; every other value, including 0, gets
        // the female ones.
        if (user.getSex() == 1) {
            attrLayout.setBackgroundResource(R.drawable.recommend_user_attr_male_bg);
            sexIcon.setImageResource(R.mipmap.ic_male);
        } else {
            attrLayout.setBackgroundResource(R.drawable.recommend_user_attr_female_bg);
            sexIcon.setImageResource(R.mipmap.ic_female);

        }
        loadNationName(user.nation);

        // The null test comes first, so the == 0 comparison never unboxes a null Integer; a null
        // or zero age both display "0".
        if (user.getAge() == null || user.getAge() == 0) {
            age.setText("0");
        } else {
            age.setText(String.valueOf(user.getAge()));
        }

        // All four areas open the same profile page, so tapping the avatar, name, attribute row or
        // signature behaves alike.
        userAvatar.setOnClickListener(this::onAvatarClick);
        userName.setOnClickListener(this::onNameClick);
        attrLayout.setOnClickListener(this::onAttrLayoutClick);
        signature.setOnClickListener(this::onSignatureClick);
    }

    private void onAttrLayoutClick(View v) {
        openProfile(user);
    }

    private void onSignatureClick(View v) {
        openProfile(user);
    }

    private void onAvatarClick(View v) {
        openProfile(user);
    }

    private void onNameClick(View v) {
        openProfile(user);
    }

    /**
     * Same steps as onTagAcceptClick; refreshState wires this one when it restores the banner.
     */
    private void onTagLayoutAccept(View v) {
        tagLayout.setVisibility(GONE);
        if (listener != null) {
            listener.onSkipUser(user, position);
        }
        openConversation(user, false);
    }

    private void onTagLayoutIgnore(View v) {
        tagLayout.setVisibility(GONE);
        if (listener != null) {
            listener.onSkipUser(user, position);
        }
    }

    /**
     * Opens the recommend page through LocalH5Provider with an empty string argument.
     */
    private void onRecommendationClick(View v) {
        LocalH5Provider.getInstance().openRecommend(getContext(), "");
    }


    /**
     * Sends click event "209" with the uid, then asks the listener to start a chat with this user;
     * it has the same body as onVideoCallAnimationClick.
     */
    private void onVideoCallImageClick(View v) {
        if (listener != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("uid", String.valueOf(user.getUserId()));
            Analytics.getInstance().trackClickWithParams("209", params);
            listener.onChatUser(user, position);
        }
    }

    private void onVideoCallAnimationClick(View v) {
        if (listener != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("uid", String.valueOf(user.getUserId()));
            Analytics.getInstance().trackClickWithParams("209", params);
            listener.onChatUser(user, position);
        }
    }

    /**
     * Posted from refreshState after 3000 ms; it stops the animation but leaves the view visible.
     */
    private void stopSvgaAnimation() {
        if (svgaView != null) {
            svgaView.stopAnimation();
        }
    }

    private void onBackButtonClick(View v) {
        if (backClickListener != null) {
            backClickListener.onBackClick();
        }
    }

    /**
     * Despite its name, this calls startPlay on the video view when the user has a video URL; with
     * no URL it does nothing.
     */
    public void releaseVideo() {
        if (!TextUtils.isEmpty(user.getRecommendVideo())) {
            videoView.startPlay();
        }
    }

    /**
     * Runs on every setUser, even for the same user, so tag visibility, cost, like icon and online
     * state follow the latest data.
     */
    public void refreshState() {
        ChatTag chatTag = user.getTag();

        LogUtil.log("app_match", "tag:" + chatTag + " isIgnore:" + user.isTagIgnore() + " isPlayed:" + user.isVideoPlayed());
        // Only restores a banner the user has already seen: a tag, not ignored, and video already
        // played. It shows no slide animation, unlike showTag.
        if (chatTag != null && !user.isTagIgnore() && user.isVideoPlayed()) {
            tagLayout.setVisibility(VISIBLE);
            tagAvatar.setUser(user);
            tagContent.setText(user.getShowNickname() + " " + chatTag.getListTips());
            tagLayout.setOnClickListener(this::onTagLayoutAccept);
            tagIgnore.setOnClickListener(this::onTagLayoutIgnore);
        } else {
            tagLayout.setVisibility(GONE);
        }

        // When the signed-in user's sex value is 2, every call and like control is hidden and the
        // recommendation entry is shown in their place.
        if (UserManager.getInstance().getUser().getSex() == 2) {
            callLayout.setVisibility(GONE);
            videoCallAnimation.setVisibility(GONE);
            likeImage.setVisibility(GONE);
            videoCallImage.setVisibility(GONE);
            recommendationLayout.setVisibility(VISIBLE);
            recommendationLayout.setOnClickListener(this::onRecommendationClick);
        } else {
            callLayout.setVisibility(VISIBLE);
            if (user.isOnline()) {
                onlineLayout.setVisibility(VISIBLE);
            } else {
                onlineLayout.setVisibility(GONE);
            }
            LogUtil.log("app_match_test", "user:" + user.getNickname() + " cost:" + user.callCost);
            // A cost of 0 shows the "free" string and hides the unit; example: callCost 30 shows
            // "30" with the unit visible.
            if (user.callCost == 0) {
                videoCost.setText(KlCore.getAppContext().getString(R.string.free));
                costUnit.setVisibility(View.GONE);
            } else {
                videoCost.setText("" + user.callCost);
                costUnit.setVisibility(View.VISIBLE);
            }

            likeImage.setVisibility(VISIBLE);
            if (user.isLiked()) {
                likeImage.setImageResource(R.mipmap.match_liked_icon);
            } else {
                likeImage.setImageResource(R.mipmap.match_like_icon);
            }

            // The liked icon is set before the listener runs and regardless of isLiked, so the
            // icon changes even with no listener attached.
            likeImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeImage.setImageResource(R.mipmap.match_liked_icon);
                    if (listener != null) {
                        listener.onFollowUser(user, position);
                    }
                }
            });

            // Online users get the animated call button started; offline users get the static call
            // image instead.
            if (user.isOnline()) {
                videoCallAnimation.setVisibility(VISIBLE);
                videoCallAnimation.startAnimation();
                videoCallImage.setVisibility(GONE);
            } else {
                videoCallAnimation.setVisibility(GONE);
                videoCallImage.setVisibility(VISIBLE);
            }

            recommendationLayout.setVisibility(GONE);
            videoCallImage.setOnClickListener((v) -> onVideoCallImageClick(v));
            videoCallAnimation.setOnClickListener((v) -> onVideoCallAnimationClick(v));
        }

        // The effect is one-shot per user: the flag is cleared right after starting, so the next
        // refreshState hides the SVGA view.
        if (user.isShowAnimation()) {
            svgaView.setVisibility(VISIBLE);
            svgaView.startAnimation();
            svgaView.postDelayed(() -> {
                stopSvgaAnimation();

            }, 3000);
            user.setShowAnimation(false);
        } else {
            svgaView.setVisibility(GONE);
        }
    }

    /**
     * The cast requires tagLayout's parent to be a RelativeLayout. Example: 8dp at density 3 is
     * 24px, and with a 72px status bar the top margin becomes 96px.
     */
    public void adjustTagMargin() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tagLayout.getLayoutParams();
        layoutParams.topMargin = DensityUtil.dp2px(KlCore.getAppContext(), 8) + StatusBarUtil.getStatusBarHeight(KlCore.getAppContext());
        tagLayout.setLayoutParams(layoutParams);
    }

    /**
     * Returns this so it can be chained with setBackClickListener.
     */
    public MatchUserView showBackButton() {
        backIcon.setVisibility(VISIBLE);
        backIcon.setOnClickListener((v) -> onBackButtonClick(v));
        return this;
    }

    public MatchUserView setBackClickListener(BackClickListener listener) {
        backClickListener = listener;
        return this;
    }

    /**
     * Resumes only when the first background entry has type 1; a null or empty background array
     * leaves the video untouched.
     */
    public void playBackgroundVideo() {
        UserBg[] bgs = user.getBackground_img();
        if (bgs != null && bgs.length > 0 && bgs[0].getType() == 1) {
            videoView.resume();
        }
    }

    /**
     * Mirrors playBackgroundVideo with the same type 1 check on the first entry, but pauses
     * instead.
     */
    public void stopBackgroundVideo() {
        UserBg[] bgs = user.getBackground_img();
        if (bgs != null && bgs.length > 0 && bgs[0].getType() == 1) {
            videoView.pause();
        }
    }

    public RecommendUser getUser() {
        return user;
    }

    public void setListener(MatchAdapter.IMatchUser listener) {
        this.listener = listener;
    }

    /**
     * Forwards the position to the video view as well; the null check covers calls made before
     * initViews has assigned it.
     */
    public void setPosition(int position) {
        this.position = position;
        if (videoView != null) {
            videoView.setPos(position);
        }
    }

    public void setUser(RecommendUser user) {
        // The passed user must be non-null because getUserId is called on it. On the first call
        // this.user is null, so isSameUser is false and bindUser runs.
        boolean isSameUser = this.user != null && this.user.getUserId() == user.getUserId();
        this.user = user;

        if (!isSameUser) {
            bindUser();
        }

        refreshState();
    }
}
