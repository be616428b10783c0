package vchat.contacts.match.contract;

import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * The full-screen intro video of a recommended user, with a progress bar and the user's flag.
 */
public interface RecommendUserVideoContract {

    interface View extends ForegroundView {
        void showCountryFlag(String flag);

        /** Reads the player's position and moves the progress bar. */
        void updateProgress();
    }

    abstract class Presenter extends ForegroundPresenter<View> {
        /**
         * Looks up the flag of the area and hands it to showCountryFlag.
         */
        public abstract void loadCountryFlag(int areaId);

        /** Calls updateProgress on the view every few milliseconds until the page goes. */
        public abstract void startProgressTimer();
    }
}
