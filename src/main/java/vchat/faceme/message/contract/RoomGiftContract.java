package vchat.faceme.message.contract;

import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * The voice-room gift panel: the first-pay offer and sending a gift to a seated user.
 */
public interface RoomGiftContract {

    /**
     * Implemented by the voice-room gift panel.
     */
    interface View extends ForegroundView {
        /** The panel closes (a send has started). */
        void showEmpty();

        /** Whether the first-pay offer applies to the user. */
        void setGiftEnabled(boolean enabled);
    }

    /**
     * Presentr, as named; it adds nothing to ForegroundPresenter.
     */
    abstract class Presentr extends ForegroundPresenter<View> {
    }
}
