package vchat.common.pay;

import android.app.Activity;

import javax.annotation.Nonnull;

import vchat.common.entity.ProductInfo;
import vchat.common.mvp.ForegroundPresenter;

/**
 * Presenter side of the Google Pay flow; each order-level call receives a non-null order id.
 */
public abstract class GooglePayContract$Presenter extends ForegroundPresenter<GooglePayContract$View>
{
    public abstract void consumeOrder(@Nonnull String orderId);
    
    public abstract void reportPayFailure(@Nonnull String orderId, @Nonnull PayPresenter.FailRes failRes);
    
    public abstract void startPay(ProductInfo productInfo, int payType, Activity activity);
}
