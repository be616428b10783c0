package vchat.account.login.contract;

import vchat.common.entity.InviteResponnse;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * The settings screen. The presenter's method names do not describe what they do (see
 * SettingPresenter); each one's effect is given here.
 */
public interface SettingContract {

    /**
     * The view names do not match either; each comment gives when it is called.
     */
    interface View extends ForegroundView {
        /** The user may log out now (any voice room has been left). */
        void showInviteError();

        /** The user's invite state (GetInvitee): the inviter when a code is bound. */
        void showInviteResult(InviteResponnse invite);

        /** An invite code was bound (BindInviteCode). */
        void showInviteShare(InviteResponnse invite);

        /** A free invite call was charged (InviteCallCharge). */
        void showInviteInfo(InviteResponnse invite);
    }

    abstract class Presenter extends ForegroundPresenter<View> {
        /** Every fifth quick call uploads the log for testers. */
        public abstract void loadSettings();

        /** Binds the invite code. */
        public abstract void saveSetting(String inviteCode);

        /** Charges a free invite call. */
        public abstract void logout();

        /** Loads the invite state. */
        public abstract void clearCache();

        /** Leaves the voice room, if any, before logging out. */
        public abstract void checkUpdate();
    }
}
