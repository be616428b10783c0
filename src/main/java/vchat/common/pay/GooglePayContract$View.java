package vchat.common.pay;

import vchat.common.mvp.ForegroundView;

/**
 * Every callback except hideLoading names the order it concerns.
 */
public interface GooglePayContract$View extends ForegroundView
{
    void hideLoading();
    
    void onConsumeSuccess(String orderId);
    
    void onPaySuccess(String orderId);
    
    void showPayFailure(String orderId, int code, String message, PayPresenter.FailRes failRes);
}
