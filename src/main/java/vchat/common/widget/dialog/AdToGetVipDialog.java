/*
 * A centred dialog whose subscribe area pulses between full and 80% scale until the view is
 * destroyed. Tapping that area logs click "1003" and opens the VIP center page with the query
 * "?from=40". Tapping the close icon only dismisses. Every dismissal, including the one after
 * opening the VIP center, logs click "1004" through the dismiss override.
 */
package vchat.common.widget.dialog;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import vchat.common.R;
import vchat.common.analytics.Analytics;
import vchat.common.manager.LocalH5Provider;
import vchat.common.mvp.CenterFragmentDialog;

/**
 * 看广告弹出去送会员弹窗
 */
public class AdToGetVipDialog extends CenterFragmentDialog {

    /**
     * Kept so onDestroyView can cancel the endlessly repeating animation; it is null before
     * onViewCreated and after teardown.
     */
    private ValueAnimator pulseAnim;

    /**
     * Answers false to the base dialog's outside-touch check, so the dialog closes only through
     * the two click handlers.
     */
    @Override
    protected boolean isTouchOutsideCancelable() {
        return false;
    }

    /**
     * Runs for every dismissal path, so a VIP tap records "1003" and then "1004".
     */
    @Override
    public void dismiss() {
        super.dismiss();
        Analytics.getInstance().trackClick("1004");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_ad_show_vip, null);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ConstraintLayout showVip = view.findViewById(R.id.cl_subscribe_vip);
        showVip.setOnClickListener(this::openVipCenter);
        View iClose=  view.findViewById(R.id.iv_close);
        iClose.setOnClickListener(this::onCloseClick);

        ValueAnimator anim = ObjectAnimator.ofFloat(1.0F, 0.8F);
        // Each frame copies the animated value to both X and Y scale. Repeat count -1 is
        // ValueAnimator.INFINITE, and REVERSE makes the scale run 1.0 → 0.8 → 1.0 again and again.
        anim.addUpdateListener((animation) -> {
            animation.setDuration(300L);
            animation.setRepeatCount(-1);
            anim.setRepeatMode(ValueAnimator.REVERSE);
            // The instanceof check guards the unboxing casts below.
            if (animation.getAnimatedValue() instanceof Float && showVip != null) {
                showVip.setScaleX((Float)animation.getAnimatedValue());
                showVip.setScaleY((Float)animation.getAnimatedValue());
            }
        });

        anim.start();
        pulseAnim = anim;
    }

    @Override
    public void onDestroyView() {
        // Without cancel, the infinite repeat would keep updating the detached view. Nulling the
        // field makes a second call a no-op.
        if (pulseAnim != null) {
            pulseAnim.cancel();
            pulseAnim = null;
        }
        super.onDestroyView();
    }


    private void openVipCenter(View view) {
        Analytics.getInstance().trackClick("1003");
        LocalH5Provider.getInstance().openVipCenter(this.getContext(), this.getString(R.string.vip_center), "?from=40");
        dismiss();
    }

    /**
     * Dismiss alone; the "1004" event comes from the overridden dismiss.
     */
    private void onCloseClick(View view) {
        dismiss();
    }
}
