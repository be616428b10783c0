/*
 * A centered dialog for VIP video matching. It shows either a go button, which confirms a VIP
 * match to the listener, or a subscribe area, which opens the VIP center page. showGoButton
 * chooses which one is shown. The subscribe area pulses through a ValueAnimator that is started in
 * onViewCreated and cancelled in onDestroyView. The close button only dismisses.
 */
package vchat.video.dialog;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import vchat.common.R;
import vchat.common.manager.LocalH5Provider;
import vchat.common.mvp.CenterFragmentDialog;

public class VipVideoMatchDialog extends CenterFragmentDialog {

    private MatchListener matchListener;

    /**
     * True makes the go view visible; false makes the subscribe layout visible. The one not chosen
     * keeps whatever visibility the layout gives it.
     */
    private boolean showGoButton;

    private ValueAnimator animator;

    public VipVideoMatchDialog() {
    }

    public VipVideoMatchDialog(boolean showGoButton, MatchListener matchListener) {
        this.showGoButton = showGoButton;
        this.matchListener = matchListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(vchat.video.R.layout.vip_video_match_dialog, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ConstraintLayout subscribeLayout = view.findViewById(vchat.video.R.id.cl_subscribe_vip);
        TextView goView = view.findViewById(vchat.video.R.id.tv_go);

        if (showGoButton) {
            goView.setVisibility(View.VISIBLE);
        } else {
            subscribeLayout.setVisibility(View.VISIBLE);
        }

        view.findViewById(vchat.video.R.id.iv_close).setOnClickListener(this::onCloseClick);
        subscribeLayout.setOnClickListener(this::onSubscribeClick);
        goView.setOnClickListener(this::onGoClick);

        // The animator has no target, so the update listener applies the value itself. It runs
        // between 1.0 and 0.8.
        animator = ObjectAnimator.ofFloat(1.0f, 0.8f);
        // Each frame copies the animated value to both scale axes, so the area shrinks evenly. For
        // example, a value of 0.9 draws it at 90% size.
        animator.addUpdateListener(animation -> {
            animation.setDuration(300);
            animation.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            if (animation.getAnimatedValue() instanceof Float && subscribeLayout != null) {
                subscribeLayout.setScaleX((Float) animation.getAnimatedValue());
                subscribeLayout.setScaleY((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    public void onDestroyView() {
        if (animator != null) {
            // The animator is cancelled and released before the view is torn down, so no further
            // frames touch the old layout.
            animator.cancel();
            animator = null;
        }
        super.onDestroyView();
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onSubscribeClick(View view) {
        // Opens the VIP center with the query string "?from=23", then closes this dialog.
        LocalH5Provider.getInstance().openVipCenter(getContext(), getString(R.string.vip_center), "?from=23");
        dismiss();
    }

    private void onGoClick(View view) {
        // The listener is optional; the dialog dismisses either way.
        if (matchListener != null) {
            matchListener.onVipMatchConfirmed();
        }
        dismiss();
    }

    public interface MatchListener {
        void onVipMatchConfirmed();
    }
}
