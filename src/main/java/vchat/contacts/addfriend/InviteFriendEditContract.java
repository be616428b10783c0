/*
 * Pairs a view callback, fired once an invite is sent, with an abstract presenter that sends a
 * friend request. The request carries a user id, a remark and a source code.
 */
package vchat.contacts.addfriend;

import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * The request-note screen (/contacts/requestFriend) and its presenter.
 */
public class InviteFriendEditContract {

    public interface View extends ForegroundView {
        public void onInviteSent();
    }

    public static abstract class Presenter extends ForegroundPresenter<View> {
        public abstract void sendFriendRequest(long userId, String remark, int sourceFrom);
    }
}
