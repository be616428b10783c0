package vchat.contacts.addfriend;

import vchat.common.mvp.ForegroundPresenter;

/**
 * Presenter side of the request-note screen; sends one friend request per call.
 */
public abstract class InviteFriendEditContract$Presenter extends ForegroundPresenter<InviteFriendEditContract$View> {
    public abstract void sendFriendRequest(long userId, String remark, int sourceFrom);
}
