/*
 * Declares the calls between a Google Pay screen and its presenter. The screen asks the presenter
 * to start a purchase, consume an order or report a failure. The presenter answers through the
 * View's callbacks, each tied to an order id. showPayFailure carries the same FailRes type that
 * reportPayFailure takes.
 */
package vchat.common.pay;

import android.app.Activity;

import javax.annotation.Nonnull;

import vchat.common.entity.ProductInfo;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * Google Pay flow between a paying screen and PayPresenter.
 */
public interface GooglePayContract {

    interface View extends ForegroundView
    {
        void hideLoading();
        
        void onConsumeSuccess(String orderId);
        
        void onPaySuccess(String orderId);
        
        void showPayFailure(String orderId, int code, String message, PayPresenter.FailRes failRes);
    }

    abstract class Presenter extends ForegroundPresenter<GooglePayContract.View>
    {
        public abstract void consumeOrder(@Nonnull String orderId);
        
        public abstract void reportPayFailure(@Nonnull String orderId, @Nonnull PayPresenter.FailRes failRes);
        
        public abstract void startPay(ProductInfo productInfo, int payType, Activity activity);
    }
}
