/*
 * One seat tile in a voice room: avatar, name, mic icon, a looping "speaking" Lottie animation, a
 * coin count and a one-shot SVGA gift animation followed by a result image. setSeatInfo renders a
 * SeatInfo, reading coin totals from RoomManager's room info, and labels locked or empty seats
 * with the number from setPosition, so setPosition must run first, as SeatPanelView does. The
 * speaking animation is switched by start/stop, which setSeatInfo calls from the user's speaking
 * flag.
 */
package vchat.faceme.message.widget.room;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.airbnb.lottie.LottieAnimationView;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.LogUtil;
import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;

import org.jetbrains.annotations.NotNull;

import vchat.common.entity.RoomUser;
import vchat.common.util.SVGALoader;
import vchat.common.voice.SeatInfo;
import vchat.common.voice.manager.RoomManager;
import vchat.faceme.message.R;

public class RoomSeatView extends FrameLayout {

    AppCompatTextView nameText;
    FaceImageView avatarView;
    AppCompatImageView micIcon;
    LottieAnimationView voiceAnimation;
    SVGAImageView giftView;
    FaceImageView animationImage;
    AppCompatTextView coinText;

    /**
     * 1-based seat number set by SeatPanelView; shown as the label when the seat is locked or
     * empty.
     */
    int position;

    public RoomSeatView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public RoomSeatView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Looks up the child views by id; the Lottie asset is loaded once, and a repeat count of -1
     * makes it loop until it is cancelled.
     */
    private void initViews() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.view_roomseat, this);
        avatarView = root.findViewById(R.id.seat_photo);
        micIcon = root.findViewById(R.id.micro_logo);
        nameText = root.findViewById(R.id.seat_name);
        giftView = root.findViewById(R.id.gift_view);
        animationImage = root.findViewById(R.id.animation_img);
        voiceAnimation = root.findViewById(R.id.animation_view);
        voiceAnimation.setAnimation("voice_speak_animation.json");
        voiceAnimation.setRepeatCount(-1);
        coinText = root.findViewById(R.id.seat_coin_new);
    }

    /**
     * The guard stops repeated setSeatInfo refreshes from restarting an animation that is already
     * playing.
     */
    public void startSpeakingAnimation() {
        if (!voiceAnimation.isAnimating()) {
            voiceAnimation.setVisibility(VISIBLE);
            voiceAnimation.playAnimation();
        }
    }

    //播放主播头像上或者动画
    public void playGiftAnimation(String gift_url, String img_url) {
        LogUtil.d("trace_", "url==" + gift_url + "---img_url==" + img_url);
        // The result image is loaded up front but stays hidden until the SVGA animation finishes.
        if (!TextUtils.isEmpty(img_url)) {
            animationImage.loadUrl((img_url));
        }

        // Plays the gift SVGA exactly one loop, so onFinished fires after a single pass.
        SVGALoader.playSvgFromUrlWithLoops(giftView, gift_url, 1, new SVGAParser.ParseCompletion() {
            @Override
            public void onComplete(@NotNull SVGAVideoEntity svgaVideoEntity) {
                giftView.setVideoItem(svgaVideoEntity);
                giftView.startAnimation();
                giftView.setCallback(new SVGACallback() {
                    @Override
                    public void onFinished() {
                        // Without an image URL nothing follows the gift animation; otherwise the
                        // image is shown for 5000 ms and then hidden.
                        if (!TextUtils.isEmpty(img_url)) {
                            animationImage.setVisibility(VISIBLE);
                            animationImage.postDelayed(()->{
                                hideAnimationImage();
                            },5000L);
                        }
                    }

                    @Override
                    public void onPause() {
                    }

                    @Override
                    public void onRepeat() {
                    }

                    @Override
                    public void onStep(int frame, double percentage) {
                    }

                    private void hideAnimationImage(){
                        animationImage.setVisibility(GONE);
                    }
                });
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Hides and cancels the animation every time, unlike start, which skips work if the animation
     * is already running.
     */
    public void stopSpeakingAnimation() {
        voiceAnimation.setVisibility(GONE);
        voiceAnimation.cancelAnimation();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * A null seat is ignored. Coins are updated only when both room info and a user exist; for
     * example, 150 coins shows "150" and keeps the name to one line, while 0 hides the coin text
     * and allows two name lines.
     */
    public void setSeatInfo(SeatInfo seatInfo) {
        if (seatInfo != null) {
            if (RoomManager.getInstance().getRoomInfo() != null && seatInfo.getUser() != null) {
                long coin = RoomManager.getInstance().getRoomInfo().getSeatCoin(seatInfo.getUser().getUserId());
                if (coin > 0) {
                    nameText.setMaxLines(1);
                    coinText.setText(String.valueOf(coin));
                    coinText.setVisibility(VISIBLE);
                } else {
                    coinText.setVisibility(GONE);
                    nameText.setMaxLines(2);
                }
            }
            if (seatInfo.getSeatStatus() == 0) { //座位未配置
                nameText.setText(String.valueOf(position));
                // 0x80 alpha makes the seat-number label half-transparent white; occupied seats
                // use the more opaque 0xCD.
                nameText.setTextColor(0x80FFFFFF);
                avatarView.clearBorder();
                avatarView.loadResource(R.mipmap.seat_lock);
                micIcon.setVisibility(GONE);
                stopSpeakingAnimation();
            } else { //座位可配置
                RoomUser user = seatInfo.getUser();
                // A user id of 0 is treated the same as no user, so the seat renders as empty.
                if (user == null || user.getUserId() == 0) { //座位上无人
                    stopSpeakingAnimation();
                    nameText.setTextColor(0x80FFFFFF);
                    nameText.setText(String.valueOf(position));
                    avatarView.clearBorder();
                    avatarView.loadResource(R.mipmap.seat_empty);
                    micIcon.setVisibility(View.GONE);
                } else { //座位上有人
                    nameText.setText(user.getNickname());
                    nameText.setTextColor(0xCDFFFFFF);
                    avatarView.setPlaceholder(R.drawable.default_avatar);
                    avatarView.setBorder(0xFFFFFF, 4);
                    avatarView.loadUrl(user.getThumbnailAvatar());
                    micIcon.setVisibility(VISIBLE);
                    // Only a mic status of 1 shows the "on" icon; any other value shows "off".
                    if (seatInfo.getMicStatus() == 1) {
                        micIcon.setImageResource(R.mipmap.seat_micro_on);
                    } else {
                        micIcon.setImageResource(R.mipmap.seat_micro_off);
                    }
                    if (user.isSpeaking()) {
                        startSpeakingAnimation();
                    } else {
                        stopSpeakingAnimation();
                    }
                }
            }
        }
    }
}
