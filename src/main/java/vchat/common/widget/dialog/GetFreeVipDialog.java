/*
 * A dialog that pulses its subscribe area (scale 1.0 ↔ 0.8) and sends taps to the lucky-wheel
 * page. The page URL comes from the config, and the constructor's source string is passed along as
 * its parameters. Closing dismisses the dialog and may then request ad placement 63. Every
 * dismissal notifies the optional Listener. The animator is kept in a field so onDestroyView can
 * stop it.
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
import vchat.common.ad.had.HellowAdManager;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.LocalH5Provider;
import vchat.common.manager.UserManager;
import vchat.common.mvp.CenterFragmentDialog;

public class GetFreeVipDialog extends CenterFragmentDialog {

    /**
     * The constructor's source argument, passed unchanged as the parameter argument of openUrl. It
     * is null with the no-argument constructor.
     */
    private String h5Params;
    private Listener listener;
    private ValueAnimator pulseAnim;

    public GetFreeVipDialog() {

    }

    public GetFreeVipDialog(String source, Listener listener) {
        this.h5Params=source;
        this.listener=listener;
    }

    /**
     * False, so outside touches do not close it and the Listener hears only about the two button
     * paths.
     */
    @Override
    protected boolean isTouchOutsideCancelable() {
        return false;
    }

    public interface Listener{
        void onDismiss();
    }

    /**
     * The listener is called after the base dismissal. It fires for both the lucky-wheel tap and
     * the close tap.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if(listener!=null)
            listener.onDismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.get_free_vip_dialog, null);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ConstraintLayout showVip = view.findViewById(R.id.cl_subscribe_vip);
        showVip.setOnClickListener(this::openLuckyWheel);
        View iClose=  view.findViewById(R.id.iv_close);
        iClose.setOnClickListener(this::onCloseClick);
        ValueAnimator anim = ObjectAnimator.ofFloat(1.0F, 0.8F);
        // The duration, infinite repeat and REVERSE mode are set from inside this per-frame
        // listener. The animated value is then applied to both scale axes of the subscribe area.
        anim.addUpdateListener((animation) -> {
            animation.setDuration(300L);
            animation.setRepeatCount(-1);
            anim.setRepeatMode(ValueAnimator.REVERSE);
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
        if (pulseAnim != null) {
            // Listeners are removed before cancel, so no further frame callback touches the view
            // being torn down.
            pulseAnim.removeAllUpdateListeners();
            pulseAnim.cancel();
            pulseAnim = null;
        }
        super.onDestroyView();
    }
    private void openLuckyWheel(View view){
        // The URL is read from the current config at tap time, not cached when the dialog is
        // created.
        LocalH5Provider.getInstance().openUrl(this.getContext(), ConfigManager.getInstance().getConfig().h5.luckyWheel, h5Params);
        dismiss();
    }

    /**
     * The dialog is dismissed, and Listener.onDismiss fires, before the ad check. The ad request
     * passes this dialog's context, placement 63 and null.
     */
    private void onCloseClick(View view) {
        dismiss();
        // user type 2 skips the ad
        if(UserManager.getInstance().getUser().type != 2)
            HellowAdManager.getInstance().showAd(this.getContext(), 63, null);


    }
}
