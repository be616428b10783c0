/*
 * Builds a title-less dialog entirely in code: a vertical layout with one length-limited input
 * above a right-aligned OK button, its window stretched to the full screen width. The caller
 * prefills the input, attaches the confirm listener and shows the dialog with its cancel flags.
 * When OK is tapped, the caller reads the text back and dismisses the dialog itself.
 */
package vchat.account.login.view;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

/**
 * Asks for one line of text (the nickname): an input prefilled with setText and an OK button whose
 * listener the caller sets; the caller reads getText and dismisses.
 */
public class EditTextDialog extends Dialog {

    protected final EditText editText;
    private final Button confirm;

    public EditTextDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; the cast truncates, so density 1.5 gives 24 px and density 2.0
        // gives 32 px.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        editText = new EditText(context);
        editText.setSingleLine(true);
        // maxLength() is called from this constructor, so a subclass override runs before that
        // subclass's own fields are set and must not depend on them (EditProfileDialog returns a
        // constant). The filter also cuts text passed to setText, so a 25-character nickname shows
        // only its first 20.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength())});
        root.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END;
        root.addView(confirm, lp);
        setContentView(root);
        // The window is sized after setContentView; the null check leaves the default size when no
        // window is attached.
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** The longest text the input takes. */
    protected int maxLength() {
        return 20;
    }

    /**
     * The flags are applied before show(), so they already hold for this showing.
     */
    public void show(boolean cancelable, boolean cancelOnTouchOutside) {
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        show();
    }

    public void setText(String text) {
        // Null is shown as an empty input. The cursor is then moved to the end, and the length is
        // read after the length filter has cut the text, so the selection index stays in range.
        editText.setText(text == null ? "" : text);
        editText.setSelection(editText.getText().length());
    }

    public String getText() {
        return editText.getText().toString();
    }

    /**
     * The button does not dismiss the dialog itself; the listener has to do that.
     */
    public void setOnConfirmListener(View.OnClickListener listener) {
        confirm.setOnClickListener(listener);
    }
}
