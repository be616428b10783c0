/*
 * A centered dialog that offers one recharge product. It shows a face image for the given user id,
 * asks a ProductPresenter for product 8010, and fills in the diamond amount with the original and
 * real prices when showProduct answers. Tapping the value area opens a RoomPayListDialog for the
 * loaded product. The optional IVideoClubRecharge listener hears when that pay list shows and
 * closes, and when this dialog dismisses. Analytics records a show event when the dialog opens and
 * a click event when it is closed.
 */
package vchat.video.dialog;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;

import com.kevin.core.imageloader.FaceImageView;

import java.util.List;

import vchat.common.analytics.Analytics;
import vchat.common.entity.ProductInfo;
import vchat.common.mvp.CenterFragmentDialog;
import vchat.common.pay.ProductContract;
import vchat.common.pay.ProductPresenter;
import vchat.common.widget.dialog.RoomPayListDialog;
import vchat.video.R;

public class VideoClubRechargeDialog extends CenterFragmentDialog<ProductPresenter> implements ProductContract.View {

    private String userId;
    /**
     * May be null; every call on it is guarded.
     */
    IVideoClubRecharge rechargeListener;

    /**
     * Set only by showProduct; while it is null, a tap on the value area does nothing.
     */
    private ProductInfo productInfo;

    private AppCompatTextView diamondView;
    private AppCompatTextView realMoneyView;
    private AppCompatTextView oldMoneyView;

    public VideoClubRechargeDialog() {
    }

    public VideoClubRechargeDialog(String userId, IVideoClubRecharge rechargeListener) {
        this.userId = userId;
        this.rechargeListener = rechargeListener;
    }

    @Override
    protected boolean isTouchOutsideCancelable() {
        // Taps outside the dialog do not cancel it, so the close button is the way out.
        return false;
    }

    @Override
    public void showDialog(FragmentManager fragmentManager) {
        super.showDialog(fragmentManager);
        // The show event is tracked after super.showDialog has run.
        Analytics.getInstance().trackShow("148");
    }

    @Override
    protected ProductPresenter createPresenter() {
        return new ProductPresenter();
    }

    @Override
    public void dismiss() {
        // The parent dismissal runs before the listener is told, and the close button goes through
        // this override too.
        super.dismiss();
        if (rechargeListener != null) {
            rechargeListener.onDismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_video_club_recharge, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FaceImageView faceImageView = view.findViewById(R.id.face_image_view);
        diamondView = view.findViewById(R.id.tv_diamond_value);
        realMoneyView = view.findViewById(R.id.tv_real_money);
        oldMoneyView = view.findViewById(R.id.tv_old_money);
        view.findViewById(R.id.cl_value).setOnClickListener(this::onValueClick);
        view.findViewById(R.id.tv_close).setOnClickListener(this::onCloseClick);

        faceImageView.prepare();
        faceImageView.loadImage(userId);
        // The answer comes back through showProduct, which stores it for the value click.
        presenter.loadProduct(8010);
    }


    private void onValueClick(View view) {
        if (productInfo != null) {
            // The loaded product and the "39" argument are handed to the pay list dialog.
            RoomPayListDialog dialog = new RoomPayListDialog(productInfo, "39");
            dialog.showDialog(getParentFragmentManager());
            // The callback is set after the dialog is shown; closing the pay list is relayed to
            // the listener through handlePayListClosed.
            dialog.setCallBack(this::handlePayListClosed);

            if (rechargeListener != null) {
                rechargeListener.onPayListShown();
            }
        }
    }

    /**
     * 充值列表弹窗关闭回调
     */
    private void handlePayListClosed() {
        if (rechargeListener != null) {
            rechargeListener.onPayListClosed();
        }
    }

    private void onCloseClick(View view) {
        Analytics.getInstance().trackClick("149");
        dismiss();
    }


    @Override
    public void showProduct(@Nullable ProductInfo productInfo) {
        // The product is stored even when it is null, so a later null answer clears an earlier
        // product and turns off the value click.
        this.productInfo = productInfo;

        // A null product leaves the views empty.
        if (productInfo == null) {
            return;
        }
        diamondView.setText(String.valueOf(productInfo.getDiamond()));
        // Both prices go through the same string resource, so they share one display format.
        oldMoneyView.setText(getString(R.string.night_recharge_value, String.valueOf(productInfo.getOrigin_price())));
        realMoneyView.setText(getString(R.string.night_recharge_value, String.valueOf(productInfo.getReal_price())));
        oldMoneyView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 中划线
    }

    @Override
    public void showProducts(@org.jetbrains.annotations.Nullable List<ProductInfo> dataList, long timestamp) {

    }

    /**
     * Callbacks for the pay list being shown and closed, and for this dialog being dismissed.
     */
    public interface IVideoClubRecharge {
        void onPayListClosed();

        void onPayListShown();

        void onDismiss();
    }
}
