/*
 * Stacks a combo button above a small paged view of game banners. One runnable, comboTick, drives
 * the countdown: showCombo shows the button and restarts it, and each tick shows the seconds left,
 * decrements and reposts itself after one second. At zero it calls the animation listener but
 * leaves the button visible; only hideCombo hides it. setActivity must come before setGameData, or
 * the pager gets no adapter.
 */
package vchat.faceme.message.widget.room;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import vchat.common.entity.VoiceRoomBannerInfo;
import vchat.faceme.message.R;
import vchat.faceme.message.view.fragment.RoomGameCenterFragment;

/**
 * The room's game corner: the game banners (one RoomGameCenterFragment each, paged) and the combo
 * button that appears after a combo gift. The combo button counts a few seconds down; a tap sends
 * the gift again and restarts the count, and when the count runs out the combo is over.
 */
public class RoomGameCenterView extends LinearLayout {

    /**
     * Restarting shows 3 at once, 2 after one second, 1 after two, and the end fires after three
     * seconds.
     */
    private static final int COMBO_SECONDS = 3;

    public interface ComboClickListener {
        void onComboClick();
    }

    public interface ComboAnimationListener {
        void onAnimationEnd();
    }

    private final ViewPager pager;
    private final TextView comboButton;
    private final List<VoiceRoomBannerInfo.VoiceRoomGameInfo> games = new ArrayList<>();
    private FragmentActivity activity;
    private ComboClickListener comboClickListener;
    private ComboAnimationListener comboAnimationListener;
    /**
     * The next number to display; the tick that finds it at 0 ends the combo.
     */
    private int comboLeft;

    private final Runnable comboTick = new Runnable() {
        @Override
        public void run() {
            if (comboLeft <= 0) {
                if (comboAnimationListener != null) {
                    comboAnimationListener.onAnimationEnd();
                }
                return;
            }
            comboButton.setText(getContext().getString(R.string.room_combo, comboLeft));
            comboLeft--;
            postDelayed(this, 1000);
        }
    };

    public RoomGameCenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        float density = context.getResources().getDisplayMetrics().density;
        comboButton = new TextView(context);
        comboButton.setGravity(Gravity.CENTER);
        comboButton.setBackgroundColor(0xFFFF5A6F);
        comboButton.setTextColor(0xFFFFFFFF);
        comboButton.setVisibility(GONE);
        // The click listener runs first, then the count restarts, so every tap gives a fresh three
        // seconds.
        comboButton.setOnClickListener(v -> {
            if (comboClickListener != null) {
                comboClickListener.onComboClick();
            }
            restartCombo();
        });
        int size = (int) (64 * density);
        addView(comboButton, new LayoutParams(size, size));
        pager = new ViewPager(context);
        // Fragment pager adapters need the pager to have a view id to host their fragments.
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams((int) (72 * density), (int) (72 * density)));
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setComboClickListener(ComboClickListener listener) {
        this.comboClickListener = listener;
    }

    public void setComboAnimationListener(ComboAnimationListener listener) {
        this.comboAnimationListener = listener;
    }

    /** Shows one banner page per game of the room. */
    public void setGameData(VoiceRoomBannerInfo info) {
        // The adapter reads this same list, so clearing and refilling it changes what the pager
        // shows.
        games.clear();
        if (info != null && info.getBanner_list() != null) {
            games.addAll(info.getBanner_list());
        }
        // Without an activity the games are kept but no adapter is set; a later call after
        // setActivity creates one.
        if (activity == null) {
            return;
        }
        // Each call installs a new adapter, and only the current page's fragment is resumed.
        pager.setAdapter(new FragmentStatePagerAdapter(activity.getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                RoomGameCenterFragment fragment = new RoomGameCenterFragment();
                Bundle args = new Bundle();
                // Each page's game goes to its fragment as a Serializable under the key
                // "gameInfo".
                args.putSerializable("gameInfo", games.get(position));
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return games.size();
            }
        });
    }

    public void showCombo() {
        comboButton.setVisibility(VISIBLE);
        restartCombo();
    }

    public void hideCombo() {
        // Cancels the pending tick, so the countdown stops without calling the animation listener.
        removeCallbacks(comboTick);
        comboButton.setVisibility(GONE);
    }

    private void restartCombo() {
        // Cancelling first keeps two tick chains from running at once and counting twice as fast.
        removeCallbacks(comboTick);
        comboLeft = COMBO_SECONDS;
        // post rather than postDelayed, so the first number appears immediately.
        post(comboTick);
    }

    /** The page is closing: the combo count stops and the banners go. */
    public void release() {
        hideCombo();
        games.clear();
        if (pager.getAdapter() != null) {
            // Notifies with the emptied list, so the pager's count drops to zero.
            pager.getAdapter().notifyDataSetChanged();
        }
    }
}
