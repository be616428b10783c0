package vchat.common.mvp;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.innotech.deercommon.basemvp.BasePresenter;

/**
 * Dialog fragment shown as a sheet along the bottom edge: full width, as tall as its content,
 * on a transparent window.
 */
public abstract class BottomFragmentDialog<P extends BasePresenter> extends BaseFragmentDialog<P>
{
    @Override
    public void onStart()
    {
        // The dialog's window is styled in onStart so it is set on every start, after
        // super.onStart has run.
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog, and then nothing is
        // styled.
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null)
        {
            // A transparent background lets the layout draw its own sheet instead of the default
            // dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
