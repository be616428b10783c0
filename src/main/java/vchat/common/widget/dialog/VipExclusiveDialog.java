/*
 * Shows a centered offer for one product, with its name and real price filled into a format
 * string. The buy button opens a RoomPayListDialog for that product, tagged with FROM, and then
 * closes this dialog; the close button only dismisses. The product arrives only through the
 * one-argument constructor. The no-argument constructor leaves it null, so the text keeps its
 * layout value and buy just dismisses.
 */
package vchat.common.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.innotech.deercommon.basemvp.BasePresenter;

import vchat.common.R;
import vchat.common.entity.ProductInfo;
import vchat.common.mvp.CenterFragmentDialog;

/**
 * The offer that speeds up the night club queue: the product (the night club config's speed-up
 * product) with its price; taking it opens the pay list.
 */
public class VipExclusiveDialog extends CenterFragmentDialog<BasePresenter> {

    /** from of the pay list opened here. */
    private static final String FROM = "41";

    private ProductInfo product;

    public VipExclusiveDialog() {
    }

    public VipExclusiveDialog(ProductInfo product) {
        this.product = product;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_vip_exclusive, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView productText = view.findViewById(R.id.tv_product);
        if (product != null) {
            // The price is passed as a string made by String.valueOf, so the format resource
            // receives two string arguments.
            productText.setText(getString(R.string.vip_exclusive_product, product.getName(),
                    String.valueOf(product.getReal_price())));
        }
        view.findViewById(R.id.tv_buy).setOnClickListener(v -> onBuyClick());
        view.findViewById(R.id.tv_close).setOnClickListener(v -> dismiss());
    }

    private void onBuyClick() {
        if (product == null) {
            dismiss();
            return;
        }
        // The parent fragment manager is fetched while this dialog is still attached.
        // getParentFragmentManager throws once a fragment has no manager.
        new RoomPayListDialog(product, FROM).showDialog(getParentFragmentManager());
        dismiss();
    }
}
