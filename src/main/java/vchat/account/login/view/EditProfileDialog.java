package vchat.account.login.view;

import android.content.Context;
import android.view.Gravity;

import androidx.annotation.NonNull;

/**
 * Asks for the signature: like EditTextDialog, with a multi-line input of up to 100 characters.
 */
public class EditProfileDialog extends EditTextDialog {

    public EditProfileDialog(@NonNull Context context) {
        super(context);
        // The parent makes the input single-line; turn that off so a signature can wrap over
        // several lines.
        editText.setSingleLine(false);
        editText.setMinLines(3);
        editText.setGravity(Gravity.TOP | Gravity.START);
    }

    /**
     * Called from the parent constructor before this object's fields are set, so it must return a
     * constant.
     */
    @Override
    protected int maxLength() {
        return 100;
    }
}
