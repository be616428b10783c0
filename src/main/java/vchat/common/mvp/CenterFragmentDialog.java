package vchat.common.mvp;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;

import com.innotech.deercommon.basemvp.BasePresenter;

/**
 * Dialog fragment shown in the middle of the screen on a transparent window. By default the
 * window fills the screen (the layout centres its own card) and an outside touch closes it.
 */
public abstract class CenterFragmentDialog<P extends BasePresenter> extends BaseFragmentDialog<P>
{
    /**
     * Whether a touch outside the content closes the dialog; default true.
     */
    protected boolean isTouchOutsideCancelable()
    {
        return true;
    }

    /**
     * Whether the window fills the screen; false wraps the window around the content.
     */
    protected boolean shouldUseFullScreen()
    {
        return true;
    }

    /**
     * A subclass that overrides isCancelable() to return false also blocks the back key.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A subclass sets the result by overriding isCancelable(); setCancelable then governs the
        // back key as well.
        boolean cancelable = isCancelable();
        setCancelable(cancelable);
        // An outside touch closes the dialog only when it is cancelable and the subclass allows
        // outside touches.
        dialog.setCanceledOnTouchOutside(cancelable && isTouchOutsideCancelable());
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null)
        {
            // A transparent background lets the layout's own card show instead of the default
            // dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            // Both dimensions get the same value: MATCH_PARENT for a full screen, WRAP_CONTENT
            // otherwise.
            int size = shouldUseFullScreen() ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setLayout(size, size);
        }
    }
}
