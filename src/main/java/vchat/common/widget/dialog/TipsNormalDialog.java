/*
 * The texts and the listener are collected through setters and applied once in onCreate, which
 * inflates dialog_tips_normal. Either button first dismisses the dialog, then calls the matching
 * Listener method if a listener is set.
 */
package vchat.common.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import vchat.common.R;

/**
 * A tip with a confirm button and, when asked for, a cancel button.
 */
public class TipsNormalDialog extends Dialog {

    public interface Listener {
        void onConfirm();

        void cancel();
    }

    private final String tip;
    private String confirmText;
    private boolean showCancel;
    private Listener listener;

    public TipsNormalDialog(@NonNull Context context, String tip) {
        super(context);
        this.tip = tip;
    }

    /**
     * Null, the default, keeps the layout's confirm label.
     */
    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    /**
     * Like the other setters, this must be called before the dialog is first shown, because
     * onCreate reads the fields only once.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tips_normal);
        ((TextView) findViewById(R.id.tips_text)).setText(tip);
        TextView confirm = findViewById(R.id.tips_confirm);
        if (confirmText != null) {
            confirm.setText(confirmText);
        }
        confirm.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onConfirm();
            }
        });
        TextView cancel = findViewById(R.id.tips_cancel);
        // Hidden unless setShowCancel(true) was called.
        cancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.cancel();
            }
        });
    }
}
