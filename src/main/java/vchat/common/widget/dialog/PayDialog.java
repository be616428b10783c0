/*
 * Starts a purchase as soon as its view exists. It logs productType as a click event and passes
 * the product and the numeric productType to the presenter. After pay success the order is
 * consumed, and the dialog closes on consume success or when hideLoading is called. A failure
 * shows a toast and reports the order id with the failure details. Each dismissal, including the
 * one after a successful consume, calls the optional CallBack's onCancel.
 */
package vchat.common.widget.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kevin.core.http.utils.ToastUtil;
import com.kevin.core.utils.GsonUtil;
import com.kevin.core.utils.LogUtil;

import vchat.common.R;
import vchat.common.analytics.Analytics;
import vchat.common.entity.ProductInfo;
import vchat.common.mvp.BaseFragmentDialog;
import vchat.common.pay.GooglePayContract;
import vchat.common.pay.PayPresenter;

public class PayDialog extends BaseFragmentDialog<GooglePayContract.Presenter> implements GooglePayContract.View {


    private ProductInfo productInfo;
    private String productType;
    /**
     * Notified from onDismiss, so it hears about every close, not only user cancellation.
     */
    private CallBack callBack;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pay_dialog, null);
        return root;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if(callBack != null)
            callBack.onCancel();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // productType must be a decimal integer string, because Integer.parseInt throws
        // NumberFormatException for null or non-numeric text. The same string is also used as the
        // click event id.
        super.onViewCreated(view, savedInstanceState);
        Analytics.getInstance().trackClick(productType);
        presenter.startPay(productInfo, Integer.parseInt(productType), getActivity());
    }

    @Override
    protected GooglePayContract.Presenter createPresenter() {
        return new PayPresenter();
    }

    @Override
    public void onPaySuccess(String orderId) {
        LogUtil.log("robin_web","用户取消支付");
        presenter.consumeOrder(orderId);
    }

    @Override
    public void onConsumeSuccess(String orderId) {
        dismiss();
    }

    @Override
    public void showPayFailure(String mPyOrdId, int responseCode, String debugMessage, final PayPresenter.FailRes failRes) {
        LogUtil.log("robin_web", "谷歌支付失败=》code:" + responseCode + " msg:" + GsonUtil.toJson(failRes));
        ToastUtil.showToast(getString(R.string.payment_failed));
        presenter.reportPayFailure(mPyOrdId, failRes);
    }


    @Override
    public void hideLoading() {
        dismiss();
    }

    public interface CallBack{
        void onCancel();
    }
}
