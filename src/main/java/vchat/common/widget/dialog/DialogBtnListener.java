package vchat.common.widget.dialog;

import android.view.View;

/**
 * Click callback for a button of the tips dialogs (TipsDialog, VerticalTipsDialog).
 *
 * @param <T> the dialog whose button was clicked
 */
public interface DialogBtnListener<T extends BaseDialog> {

    /**
     * @param dialog the dialog the button belongs to
     * @param view   the clicked button
     * @return true when the listener has dealt with the dialog itself and it must stay open;
     * false lets the dialog close
     */
    boolean onClick(T dialog, View view);
}
