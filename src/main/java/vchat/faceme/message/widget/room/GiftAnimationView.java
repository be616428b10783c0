/*
 * Keeps gift and VIP banners flowing from a FIFO queue into a short on-screen column. enqueue adds
 * to waiting and calls showNext, which moves banners into showing until the cap is hit. Each shown
 * banner posts its end runnable, and finish then removes it, pulls the next one in and fires
 * onAnimationEnd once nothing is shown or queued. playGift first tries to merge into a showing
 * banner, then into a queued one, and only then creates a new banner.
 */
package vchat.faceme.message.widget.room;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kevin.core.imageloader.FaceImageView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import vchat.common.entity.RoomGift;
import vchat.common.entity.RoomUser;
import vchat.faceme.message.R;

/**
 * The voice room's gift banners, over the room: "giver → receiver, gift picture, ×count". At most
 * MAX_BANNERS show at once, each for SHOW_MS; more wait their turn. A gift from the same giver to
 * the same receiver while its banner is up adds to that banner's count and keeps it up (a combo).
 * A VIP entering the room gets a banner of its own. Tapping a banner's avatar reports the giver.
 */
public class GiftAnimationView extends FrameLayout {

    /**
     * The cap on the size of the showing list; showNext stops filling at this count.
     */
    private static final int MAX_BANNERS = 2;
    /**
     * Counted from the latest restart, so each combo gift gives the banner a fresh 3000 ms.
     */
    private static final long SHOW_MS = 3000;

    public interface CallBack {
        /** Every banner has gone. */
        void onAnimationEnd();

        /**
         * This view passes 0 as gameId.
         */
        void onUserClick(long userId, long gameId);
    }

    /**
     * A vertical column holding the views of the showing banners; new ones are appended at the
     * bottom.
     */
    private final LinearLayout column;
    private final List<Banner> showing = new ArrayList<>();
    /**
     * Banners beyond the cap, in arrival order; none of them has a pending end runnable.
     */
    private final ArrayDeque<Banner> waiting = new ArrayDeque<>();
    private CallBack callBack;

    public GiftAnimationView(Context context) {
        this(context, null);
    }

    public GiftAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.CENTER_VERTICAL);
        params.leftMargin = dp(8);
        addView(column, params);
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    /** Shows that from gave num gifts to to. */
    public void playGift(RoomUser from, RoomUser to, RoomGift gift, int num) {
        if (from == null || gift == null) {
            return;
        }
        // A missing receiver becomes id 0, the same value Banner.matches uses, so two receiverless
        // gifts can still merge.
        long toId = to == null ? 0 : to.getUserId();
        for (Banner banner : showing) {
            if (banner.matches(from.getUserId(), toId, gift.getId())) {
                // A num below 1 counts as 1: a count of 3 with num 0 becomes 4.
                banner.count += Math.max(1, num);
                banner.bind();
                banner.restart();
                return;
            }
        }
        // A queued banner only needs its count raised, because showNext binds it when it finally
        // appears.
        for (Banner banner : waiting) {
            if (banner.matches(from.getUserId(), toId, gift.getId())) {
                banner.count += Math.max(1, num);
                return;
            }
        }
        Banner banner = new Banner(from, to, gift);
        banner.count = Math.max(1, num);
        enqueue(banner);
    }

    /** Shows that a VIP entered the room. */
    public void showVipEnter(RoomUser user) {
        if (user != null) {
            // A VIP banner has a null gift, so matches rejects it and VIP banners never merge.
            enqueue(new Banner(user, null, null));
        }
    }

    private void enqueue(Banner banner) {
        waiting.add(banner);
        showNext();
    }

    private void showNext() {
        // With one banner showing and three waiting, only one more is shown; the other two stay
        // queued.
        while (showing.size() < MAX_BANNERS && !waiting.isEmpty()) {
            Banner banner = waiting.poll();
            showing.add(banner);
            // Binds before adding the view, so the banner appears with its text already set.
            banner.bind();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(6);
            column.addView(banner.view, params);
            // Slides in from 240 dp to the left over 300 ms.
            TranslateAnimation slideIn = new TranslateAnimation(-dp(240), 0, 0, 0);
            slideIn.setDuration(300);
            banner.view.startAnimation(slideIn);
            banner.restart();
        }
    }

    private void finish(Banner banner) {
        column.removeView(banner.view);
        showing.remove(banner);
        // Runs showNext before the emptiness check, so the callback fires only when nothing is
        // left to show.
        showNext();
        if (showing.isEmpty() && waiting.isEmpty() && callBack != null) {
            callBack.onAnimationEnd();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only showing banners have an end runnable posted, so these are the only ones to cancel.
        for (Banner banner : showing) {
            removeCallbacks(banner.end);
        }
        showing.clear();
        waiting.clear();
        column.removeAllViews();
        super.onDetachedFromWindow();
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: 12 dp at density 2.625 gives 31.5 + 0.5, which is 32.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class Banner {
        final RoomUser from;
        final RoomUser to;
        final RoomGift gift;
        /**
         * Only bind puts the count on screen, so callers raising it must bind to make the change
         * visible.
         */
        int count;
        final LinearLayout view;
        final FaceImageView avatar;
        final TextView text;
        final FaceImageView giftImage;
        final TextView countText;
        /**
         * One runnable instance per banner, so restart can cancel exactly this banner's pending
         * end.
         */
        final Runnable end = () -> finish(this);

        Banner(RoomUser from, RoomUser to, RoomGift gift) {
            this.from = from;
            this.to = to;
            this.gift = gift;
            Context context = getContext();
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(dp(4), dp(4), dp(12), dp(4));
            GradientDrawable background = new GradientDrawable();
            background.setColor(0x99000000);
            background.setCornerRadius(dp(24));
            view.setBackground(background);
            avatar = new FaceImageView(context);
            avatar.asCircle();
            view.addView(avatar, new LinearLayout.LayoutParams(dp(36), dp(36)));
            avatar.setOnClickListener(v -> {
                if (callBack != null) {
                    callBack.onUserClick(from.getUserId(), 0);
                }
            });
            text = new TextView(context);
            text.setTextColor(Color.WHITE);
            text.setTextSize(12);
            text.setPadding(dp(6), 0, dp(6), 0);
            view.addView(text);
            giftImage = new FaceImageView(context);
            view.addView(giftImage, new LinearLayout.LayoutParams(dp(36), dp(36)));
            countText = new TextView(context);
            countText.setTextColor(0xFFFFD54F);
            countText.setTextSize(18);
            countText.setPadding(dp(6), 0, 0, 0);
            view.addView(countText);
        }

        /**
         * The receiver compares as 0 when absent, matching how playGift computes toId.
         */
        boolean matches(long fromId, long toId, int giftId) {
            return gift != null && from.getUserId() == fromId && gift.getId() == giftId
                    && (to == null ? 0 : to.getUserId()) == toId;
        }

        void bind() {
            // Uses the thumbnail avatar when present, otherwise the full avatar.
            avatar.loadUrl(from.getThumbnailAvatar() != null ? from.getThumbnailAvatar() : from.getAvatar());
            if (gift == null) {
                // A VIP banner hides the gift picture and count, leaving the avatar and text.
                text.setText(getContext().getString(R.string.room_vip_enter, from.getNickname()));
                giftImage.setVisibility(GONE);
                countText.setVisibility(GONE);
                return;
            }
            text.setText(getContext().getString(R.string.room_gift_banner, from.getNickname(),
                    to == null ? "" : to.getNickname()));
            giftImage.loadUrl(gift.getGiftUrl());
            countText.setText(getContext().getString(R.string.room_gift_count, count));
        }

        void restart() {
            // Cancelling first keeps at most one pending end per banner.
            removeCallbacks(end);
            postDelayed(end, SHOW_MS);
        }
    }
}
