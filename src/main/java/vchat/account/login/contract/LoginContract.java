package vchat.account.login.contract;

import java.util.List;

import vchat.common.entity.response.UserInfo;
import vchat.common.manager.CountryManager;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

public interface LoginContract {

    interface View extends ForegroundView {
        /**
         * Gets the user as the server answered it.
         */
        void onLoginSuccess(UserInfo userInfo);

        void onLoginFailed();

        void showCountries(List<CountryManager.Country> countries);

        /** Called when the avatar download ends, with the uploaded avatar's address or "". */
        void showError(String userPic);
    }

    abstract class Presenter extends ForegroundPresenter<View> {
        public abstract void loadCountries();

        /** type 2 is Facebook, 3 is Google; thirdId is the account's id there. */
        public abstract void registerOrLogin(int type, String thirdId, int countryId);

        /**
         * The outcome always comes through showError, never onLoginFailed.
         */
        public abstract void downloadImage(String url);
    }
}
