package vchat.account.login.contract;

import com.innotech.deercommon.basemvp.IBaseView;

import vchat.common.mvp.ExecPresenter;

/**
 * The view methods' names do not say when they are called; each one's comment gives that.
 */
public interface LoginCodeContract {

    interface View extends IBaseView {
        /** A new code was sent. */
        void showLoading();

        /** Logged in (the next screen is already open): the login screens close. */
        void hideLoading();

        /** A request failed, e.g. a wrong code; message says why. */
        void showMessage(String message);
    }

    abstract class Presenter extends ExecPresenter<View> {
        public abstract void sendSmsCode(String countryCode, String mobile);

        /**
         * nation is the country id the server stores.
         */
        public abstract void loginWithCode(int nation, String countryCode, String countryName, String mobile, String code);
    }
}
