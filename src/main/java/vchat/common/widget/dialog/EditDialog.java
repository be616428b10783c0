/*
 * Builds a single-field edit dialog entirely in code from an EditDialogBuilder. The builder
 * collects texts, resource ids and listeners. build passes the builder to a private constructor,
 * which lays out a vertical stack of title, label, input, check box and a two-button row. Both
 * buttons go through onButtonClick, which lets a listener keep the dialog open by returning true.
 * Inside a listener, callers read the result through getText and isChecked.
 */
package vchat.common.widget.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import vchat.common.R;

/**
 * A dialog to edit one text: a title, a label above the input, the input itself (filled with the
 * current text and limited in length), an optional check box with its tip, and cancel / confirm.
 * Built with {@link #builder()}. A button whose listener is missing or returns false closes the
 * dialog.
 */
public class EditDialog extends BaseDialog {

    /**
     * Only the input and the check box are kept as fields, because getText and isChecked read them
     * after construction. The other views stay local.
     */
    private final EditText input;
    private final CheckBox checkBox;

    public static EditDialogBuilder builder() {
        return new EditDialogBuilder();
    }

    /**
     * The constructor is private, so instances come only from EditDialogBuilder.build.
     */
    private EditDialog(@NonNull Context context, EditDialogBuilder builder) {
        super(context);
        // This must precede setContentView below, or the framework rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A 16dp padding becomes 48px at density 3.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setTextSize(18);
        // A null or empty title or label hides its row.
        showText(title, builder.title);
        root.addView(title);
        TextView label = new TextView(context);
        showText(label, builder.label);
        root.addView(label);
        input = new EditText(context);
        // A maxLength of zero or less means no length limit.
        if (builder.maxLength > 0) {
            // The filter is installed before the initial text is set, so a too-long content is
            // also cut. For example, with maxLength 10, a 15-character content shows its first 10
            // characters.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(builder.maxLength)});
        }
        if (builder.content != null) {
            input.setText(builder.content);
            // This puts the cursor after the preset text.
            input.setSelection(input.getText().length());
        }
        root.addView(input);
        checkBox = new CheckBox(context);
        // A tip resource of 0 hides the check box. It then cannot be ticked, and isChecked stays
        // false.
        if (builder.checkboxTipRes != 0) {
            checkBox.setText(builder.checkboxTipRes);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        root.addView(checkBox);
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(R.string.cancel);
        // The lambda reads builder.cancelListener at click time, not at build time.
        cancel.setOnClickListener(v -> onButtonClick(builder.cancelListener, v));
        Button confirm = new Button(context);
        if (builder.confirmTextRes != 0) {
            confirm.setText(builder.confirmTextRes);
        } else {
            confirm.setText(R.string.ok);
        }
        confirm.setOnClickListener(v -> onButtonClick(builder.confirmListener, v));
        // Equal weights with zero width split the row into two halves.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        setContentView(root);
    }

    private static void showText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void onButtonClick(DialogBtnListener<EditDialog> listener, View view) {
        // A listener that returns true keeps the dialog open, for example to reject an empty
        // input. A null listener or a false result dismisses the dialog.
        if (listener == null || !listener.onClick(this, view)) {
            dismiss();
        }
    }

    /** The text as edited. */
    public CharSequence getText() {
        // This returns the EditText's live Editable, so later edits show in it. Use toString() for
        // a fixed copy.
        return input.getText();
    }

    /** Whether the check box is ticked. */
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * Collects the texts, limits and listeners of an EditDialog.
     */
    public static class EditDialogBuilder {
        /**
         * Null strings, zero resource ids and null listeners all mean "not set".
         */
        private String title;
        private String label;
        private String content;
        private int maxLength;
        private int checkboxTipRes;
        private int confirmTextRes;
        private DialogBtnListener<EditDialog> confirmListener;
        private DialogBtnListener<EditDialog> cancelListener;

        public EditDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public EditDialogBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public EditDialogBuilder setContent(String content) {
            this.content = content;
            return this;
        }

        public EditDialogBuilder setMaxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public EditDialogBuilder setCheckboxTip(int tipRes) {
            this.checkboxTipRes = tipRes;
            return this;
        }

        public EditDialogBuilder setConfirmText(int textRes) {
            this.confirmTextRes = textRes;
            return this;
        }

        public EditDialogBuilder setConfirmListener(DialogBtnListener<EditDialog> listener) {
            this.confirmListener = listener;
            return this;
        }

        public EditDialogBuilder setCancelListener(DialogBtnListener<EditDialog> listener) {
            this.cancelListener = listener;
            return this;
        }

        /**
         * Each call makes a new dialog. Dialogs built from one builder share its listeners, and a
         * later listener change on the builder reaches them.
         */
        public EditDialog build(Context context) {
            return new EditDialog(context, this);
        }
    }
}
