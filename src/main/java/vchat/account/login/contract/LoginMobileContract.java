package vchat.account.login.contract;

import com.innotech.deercommon.basemvp.IBaseView;

import vchat.common.mvp.ExecPresenter;

/**
 * As in the code screen, the view names do not say when they are called; see each comment.
 */
public interface LoginMobileContract {

    interface View extends IBaseView {
        /** A code was sent to the number: the screen moves on to the code entry. */
        void showLoading();

        /** Logged in (the next screen is already open): the screen closes. */
        void hideLoading();

        /** A request failed; text says why. */
        void showMessage(String text);

        /** The SIM-number login did not go through; the user goes on with a code instead. */
        void onNextStep();
    }

    abstract class Presenter extends ExecPresenter<View> {
        public abstract void sendSmsCode(String countryCode, String mobile);

        /** Logs in with the number read from the device's SIM, registering it on first use. */
        public abstract void autoRegisterOrLogin(int nation, String countryCode, String countryName, String mobile);
    }
}
