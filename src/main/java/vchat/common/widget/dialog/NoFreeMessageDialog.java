/*
 * Builds its whole view in code: a centered white card holding the message and up to three text
 * buttons, placed on a full-screen frame. The flag freeChancesUsedUp picks the message and whether
 * the reward video button appears. The flag is written to and read back from the saved state, so a
 * recreated dialog shows the same choice. Each button dismisses the dialog before it opens the ad
 * screen, the VIP page or the recharge page.
 */
package vchat.common.widget.dialog;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.innotech.deercommon.basemvp.BasePresenter;

import vchat.common.ad.AdDialogActivity;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.LocalH5Provider;
import vchat.common.mvp.CenterFragmentDialog;

/**
 * Shown when a chat message cannot be paid: no free message and too few diamonds. It offers VIP
 * (free chatting) and a recharge; while free messages can still be earned today it also offers
 * a reward video, otherwise it says today's free chances are used up.
 */
public class NoFreeMessageDialog extends CenterFragmentDialog<BasePresenter> {
    /**
     * False means free messages can still be earned today, so the video button is shown.
     */
    private boolean freeChancesUsedUp;

    /**
     * Used when the framework recreates the fragment; the flag then comes from the saved state in
     * onCreateView.
     */
    public NoFreeMessageDialog() {
    }

    public NoFreeMessageDialog(boolean freeChancesUsedUp) {
        this.freeChancesUsedUp = freeChancesUsedUp;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreateView reads, so the flag survives recreation.
        outState.putBoolean("free_chances_used_up", freeChancesUsedUp);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The current field value is the fallback if the key is missing.
            freeChancesUsedUp = savedInstanceState.getBoolean("free_chances_used_up", freeChancesUsedUp);
        }
        float density = getResources().getDisplayMetrics().density;
        // 20 dp in pixels; at density 2.0 this is 40 px on each side of the card.
        int pad = (int) (20 * density);
        FrameLayout root = new FrameLayout(requireContext());
        LinearLayout card = new LinearLayout(requireContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(12 * density);
        card.setBackground(background);

        TextView message = new TextView(requireContext());
        message.setTextColor(0xFF212121);
        message.setText(freeChancesUsedUp
                ? "Your free messages for today are used up. Become VIP to chat for free, or recharge diamonds."
                : "You have no free messages left. Watch a video to get free messages, become VIP, or recharge diamonds.");
        card.addView(message);

        // With freeChancesUsedUp true the card has only the VIP and recharge buttons.
        if (!freeChancesUsedUp) {
            card.addView(button("Get free messages", v -> {
                dismissAllowingStateLoss();
                AdDialogActivity.launch(requireContext());
            }));
        }
        card.addView(button("Become VIP", v -> {
            dismissAllowingStateLoss();
            // The VIP page address comes from the loaded config's h5 section; the same "19" is
            // passed here and to openRecharge.
            LocalH5Provider.getInstance().openUrl(requireContext(),
                    ConfigManager.getInstance().getConfig().h5.become_vip, "19");
        }));
        card.addView(button("Recharge", v -> {
            dismissAllowingStateLoss();
            LocalH5Provider.getInstance().openRecharge(requireContext(), "", "19");
        }));

        // 280 dp wide (560 px at density 2.0), centered in the full-screen frame.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (280 * density),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(card, params);
        // A tap on the area around the card closes the dialog.
        root.setOnClickListener(v -> dismissAllowingStateLoss());
        // Being clickable, the card takes taps itself, so taps inside it do not fall through to
        // the frame and close the dialog.
        card.setClickable(true);
        return root;
    }

    /**
     * Builds a centered blue text button with 12 dp of top spacing; density is read again because
     * it is not kept in a field.
     */
    private TextView button(String text, View.OnClickListener listener) {
        float density = getResources().getDisplayMetrics().density;
        TextView button = new TextView(requireContext());
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(0xFF0087E8);
        button.setPadding(0, (int) (12 * density), 0, 0);
        button.setOnClickListener(listener);
        return button;
    }
}
