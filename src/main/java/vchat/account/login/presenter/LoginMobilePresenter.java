/*
 * Runs the phone-number screen's two requests in the background through execInternal, reporting to
 * the view only while it is attached. sendSmsCode asks for a code and signals the move to code
 * entry with showLoading. autoRegisterOrLogin posts the SIM number, without a code, to
 * LoginByMobile and finishes through PhoneLogin.onLoggedIn and hideLoading. A failed SIM login
 * does not stop the user: it falls back to onNextStep.
 */
package vchat.account.login.presenter;

import androidx.annotation.NonNull;

import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import vchat.account.login.contract.LoginMobileContract;
import vchat.common.entity.response.UserInfo;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;

/**
 * Phone number entry: asks for an SMS code, or logs in at once with the number the device read
 * from its own SIM.
 */
public class LoginMobilePresenter extends LoginMobileContract.Presenter {

    @Override
    public void sendSmsCode(String countryCode, String mobile) {
        execInternal(new ExecPresenter.Exec<Boolean>() {
            @Override
            protected Boolean compute() {
                PhoneLogin.requestSmsCode(countryCode, mobile);
                return true;
            }

            @Override
            protected void onResult(Boolean sent) {
                if (isViewAttached()) {
                    view.showLoading();
                }
            }

            @Override
            protected void reportError(@NonNull LocaleException e) {
                if (isViewAttached()) {
                    view.showMessage(e.getMessage());
                }
            }
        });
    }

    /** countryName is only shown on the screens; the server keeps the country by its id. */
    @Override
    public void autoRegisterOrLogin(int nation, String countryCode, String countryName, String mobile) {
        execInternal(new ExecPresenter.Exec<UserInfo>() {
            @Override
            protected UserInfo compute() {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/user/userApi/LoginByMobile");
                builder.param("country_code", countryCode);
                builder.param("mobile", mobile);
                builder.param("nation", nation);
                return builder.build(UserInfo.class).execute();
            }

            @Override
            protected void onResult(UserInfo userInfo) {
                if (isViewAttached()) {
                    // Stores the user and opens the next screen before hideLoading closes this
                    // one; nothing runs once the view is detached.
                    PhoneLogin.onLoggedIn(getContext(), userInfo);
                    view.hideLoading();
                }
            }

            @Override
            protected void reportError(@NonNull LocaleException e) {
                // The base class's error handling runs first; then, instead of a message, the
                // screen moves on to the code route.
                super.reportError(e);
                if (isViewAttached()) {
                    view.onNextStep();
                }
            }
        });
    }
}
