package vchat.contacts.addfriend;

import vchat.common.mvp.ForegroundView;

/**
 * Told once the friend request call has returned.
 */
public interface InviteFriendEditContract$View extends ForegroundView {
    public void onInviteSent();
}
