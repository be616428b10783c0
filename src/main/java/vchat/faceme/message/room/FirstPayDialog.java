/*
 * Builds the dialog in code: a vertical, centred white column with the offer text and a recharge
 * button that closes the dialog and then calls the listener given at construction.
 */
package vchat.faceme.message.room;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.innotech.deercommon.basemvp.BasePresenter;

import vchat.common.mvp.CenterFragmentDialog;
import vchat.faceme.message.R;

/**
 * Offers a user who never paid in a voice room the first-pay pack; the button goes to the
 * recharge page given by the room.
 */
public class FirstPayDialog extends CenterFragmentDialog<BasePresenter> {

    public interface OnRechargeListener {
        void onRecharge();
    }

    private final OnRechargeListener listener;

    /**
     * With this constructor the listener is null, so the button only closes the dialog.
     */
    public FirstPayDialog() {
        this(null);
    }

    public FirstPayDialog(OnRechargeListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Converts 20 dp to pixels, e.g. a density of 2.0 gives 40 px of padding on each side.
        int pad = (int) (20 * inflater.getContext().getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        // Opaque white, given as ARGB.
        root.setBackgroundColor(0xFFFFFFFF);
        TextView text = new TextView(inflater.getContext());
        text.setText(R.string.room_first_pay_offer);
        // The size is taken in sp.
        text.setTextSize(16);
        root.addView(text);
        Button recharge = new Button(inflater.getContext());
        recharge.setText(R.string.room_first_pay_recharge);
        recharge.setOnClickListener(v -> {
            // The dismiss is requested before onRecharge runs, so the recharge step starts with
            // the dialog already closing.
            dismiss();
            if (listener != null) {
                listener.onRecharge();
            }
        });
        root.addView(recharge);
        return root;
    }
}
