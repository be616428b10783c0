package vchat.common.provider.contacts;

import com.alibaba.android.arouter.facade.template.IProvider;

import vchat.common.entity.response.AcceptFriendResponse;
import vchat.common.entity.response.ApplyFriendResponse;

/**
 * The contacts module's friend requests (route /contacts/model/inviterequest,
 * ContactInviteFriendManagerImpl). inviteFrom is the source of the request, a set of flag bits.
 */
public interface IContactsInviteFriendProvider extends IProvider {

    /**
     * inviteFrom takes the same flag bits as in applyFriend and previewApplyFriend.
     */
    AcceptFriendResponse acceptFriend(long userId, int inviteFrom);

    /**
     * Sends a friend request to the user, unlike previewApplyFriend.
     */
    ApplyFriendResponse applyFriend(long userId, String text, int inviteFrom);

    /** Asks the server what applying would give (the relation weight) without sending a request. */
    ApplyFriendResponse previewApplyFriend(long userId, int inviteFrom);
}
