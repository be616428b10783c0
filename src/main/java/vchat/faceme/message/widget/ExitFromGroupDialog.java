/*
 * A confirmation dialog for leaving a group, built from layout_exit_from_group with the
 * common_dialog theme. Its cancel view dismisses it, and its leave view runs a listener supplied
 * by the caller.
 */
package vchat.faceme.message.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import vchat.faceme.message.R;
import vchat.faceme.message.R2;

public class ExitFromGroupDialog extends AppCompatDialog {

    @BindView(R2.id.leave)
    TextView leave;

    private ExitFromGroupDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public ExitFromGroupDialog(Context context) {
        this(context, R.style.common_dialog);
    }

    /**
     * leave is bound only in onCreate, so this must be called after the dialog is created, for
     * example after showWithOptions.
     */
    public ExitFromGroupDialog setLeaveListener(View.OnClickListener listener) {
        leave.setOnClickListener(listener);
        return this;
    }

    public ExitFromGroupDialog showWithOptions(boolean outsideTouchable, boolean cancelable) {
        super.show();
        setCanceledOnTouchOutside(outsideTouchable);
        setCancelable(cancelable);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_exit_from_group);
        ButterKnife.bind(this);

    }

    @OnClick(R2.id.cancel)
    public void onViewClicked(View view) {
        if (view.getId() == R.id.cancel) {
            dismiss();
        }
    }
}
