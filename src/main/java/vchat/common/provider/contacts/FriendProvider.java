package vchat.common.provider.contacts;

import com.alibaba.android.arouter.launcher.ARouter;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

import vchat.common.entity.response.AcceptFriendResponse;
import vchat.common.entity.response.ApplyFriendResponse;
import vchat.common.event.ContactsChangeEvent;
import vchat.common.event.UserBeFriendEvent;
import vchat.common.greendao.user.UserBase;

/**
 * Friend requests of the logged-in user. Sending, accepting and asking the relation go to the
 * contacts module's request service (route /contacts/model/inviterequest); this side keeps the
 * local state in step when someone becomes a friend.
 */
public class FriendProvider {

    /**
     * The same InviteFriendProvider the factory hands out, so changes here reach every screen
     * reading invites.
     */
    private final InviteFriendProvider invites;
    /** The recommend state (e.g. 4: its conversation was opened) of each recommended user. */
    private final Map<Long, Map<Long, Integer>> recommendStates = new HashMap<>();

    public FriendProvider(InviteFriendProvider invites) {
        this.invites = invites;
    }

    /**
     * Looked up on every call; the route must match the contacts module's registration.
     */
    private static IContactsInviteFriendProvider requests() {
        return (IContactsInviteFriendProvider) ARouter.getInstance()
                .build("/contacts/model/inviterequest").navigation();
    }

    public ApplyFriendResponse applyFriend(long userId, String text, int inviteFrom) {
        return requests().applyFriend(userId, text, inviteFrom);
    }

    public AcceptFriendResponse acceptFriend(long userId, int inviteFrom) {
        return requests().acceptFriend(userId, inviteFrom);
    }

    /** The relation the server reports for the user (weight), without sending a request. */
    public ApplyFriendResponse queryRelation(long userId, int inviteFrom) {
        return requests().previewApplyFriend(userId, inviteFrom);
    }

    /**
     * Called once the user is a friend (the stored relation is already the server's): their
     * invite turns accepted, and the screens showing them or the contacts are told.
     */
    public void onFriendAdded(long userId) {
        // The invite turns accepted before these events are posted, so their listeners read the
        // new state.
        invites.onFriendAdded(userId);
        UserBeFriendEvent event = new UserBeFriendEvent();
        event.getUserIds().add(userId);
        // If the user is not stored or has no RongCloud id, the event carries only the user id.
        UserBase user = UserStore.of(null).get(userId);
        if (user != null && user.getRyId() != null) {
            event.getRyIds().add(user.getRyId());
        }
        EventBus.getDefault().post(event);
        EventBus.getDefault().post(new ContactsChangeEvent());
    }

    /**
     * Synchronized because the per-owner map is created lazily. States are kept under the id
     * UserStore.uid(null) gives, and a later state replaces the earlier one for that user.
     */
    public synchronized void updateRecommendState(long userId, int state) {
        long owner = UserStore.uid(null);
        Map<Long, Integer> states = recommendStates.get(owner);
        if (states == null) {
            states = new HashMap<>();
            recommendStates.put(owner, states);
        }
        states.put(userId, state);
    }
}
