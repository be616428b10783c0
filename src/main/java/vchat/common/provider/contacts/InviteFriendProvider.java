package vchat.common.provider.contacts;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import vchat.common.event.InviteUserChangeEvent;
import vchat.common.greendao.im.ImInviteNtfMessageBean;
import vchat.common.greendao.invitefriend.InviteFriendBean;
import vchat.common.greendao.user.UserBase;

/**
 * The friend invites of the logged-in user, kept in memory (one list per user id), at most one
 * per other user: a newer invite from the same user replaces the older one. Every change posts an
 * InviteUserChangeEvent with the users it touched.
 */
public class InviteFriendProvider {

    /**
     * Keyed by owner id, then by the other user's id. Insertion order is kept, and getInviteList
     * reads it backwards for newest first.
     */
    private final Map<Long, LinkedHashMap<Long, InviteFriendBean>> invitesByOwner = new HashMap<>();

    /**
     * Called only while holding the lock on this. A new owner id gets an empty map on first use.
     */
    private LinkedHashMap<Long, InviteFriendBean> invites() {
        long owner = UserStore.uid(null);
        LinkedHashMap<Long, InviteFriendBean> invites = invitesByOwner.get(owner);
        if (invites == null) {
            invites = new LinkedHashMap<>();
            invitesByOwner.put(owner, invites);
        }
        return invites;
    }

    public void saveInviteFriend(InviteFriendBean invite) {
        synchronized (this) {
            LinkedHashMap<Long, InviteFriendBean> invites = invites();
            // Removing first moves a replaced invite to the end; put alone would keep its old
            // place, and it would not count as newest.
            invites.remove(invite.userId);
            invites.put(invite.userId, invite);
        }
        // Posted after the lock is released, so subscribers never run while holding it.
        postChange(invite.userId);
    }

    /** The invite of that user, or null. */
    public synchronized InviteFriendBean getInviteFriendInfo(long userId) {
        return invites().get(userId);
    }

    /**
     * Newest first, at most limit of them; a non-empty filter keeps the invites whose user's name
     * or remark contains it.
     */
    public synchronized List<InviteFriendBean> getInviteList(String filter, int limit) {
        // The filter and the names are both lower-cased with Locale.ROOT, so matching ignores
        // case. A null filter keeps every invite.
        String key = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
        // Copied into a list to walk it backwards by index.
        List<InviteFriendBean> all = new ArrayList<>(invites().values());
        List<InviteFriendBean> list = new ArrayList<>();
        // Invites saved A to E with limit 2 and no filter give [E, D]. A limit of 0 or less gives
        // an empty list.
        for (int i = all.size() - 1; i >= 0 && list.size() < limit; i--) {
            InviteFriendBean invite = all.get(i);
            if (key.isEmpty() || matches(invite.getContactBean(), key)) {
                list.add(invite);
            }
        }
        return list;
    }

    public synchronized List<InviteFriendBean> getInvitesByUserIds(Set<Long> userIds) {
        List<InviteFriendBean> list = new ArrayList<>();
        for (Long userId : userIds) {
            // Ids without an invite are skipped; order follows the set's iteration.
            InviteFriendBean invite = invites().get(userId);
            if (invite != null) {
                list.add(invite);
            }
        }
        return list;
    }

    public void deleteInviteByUserId(long userId) {
        InviteFriendBean removed;
        synchronized (this) {
            removed = invites().remove(userId);
        }
        // No event when there was nothing to remove.
        if (removed != null) {
            postChange(userId);
        }
    }

    public void markInviteRead(long userId) {
        InviteFriendBean invite;
        synchronized (this) {
            invite = invites().get(userId);
            if (invite != null) {
                // Changes the stored bean in place, so anyone holding it sees it as read.
                invite.isRead = 1;
            }
        }
        if (invite != null) {
            postChange(userId);
        }
    }

    /** Marks every invite read. */
    public void clearUnreadInvites() {
        List<Long> changed = new ArrayList<>();
        synchronized (this) {
            for (InviteFriendBean invite : invites().values()) {
                if (invite.isRead == 0) {
                    invite.isRead = 1;
                    changed.add(invite.userId);
                }
            }
        }
        // One event names every user changed; none is posted if all were already read.
        if (!changed.isEmpty()) {
            postChange(changed);
        }
    }

    /**
     * The user became a friend: a pending invite from them turns into an accepted one, as an
     * "AcceptResponse" notice would make it, and keeps its read state.
     */
    void onFriendAdded(long userId) {
        InviteFriendBean old = getInviteFriendInfo(userId);
        // Nothing to do when there is no invite or it is already accepted.
        if (old == null || old.getInviteStatusType() == InviteFriendBean.InviteStatus.ACCEPT) {
            return;
        }
        ImInviteNtfMessageBean notice = new ImInviteNtfMessageBean();
        notice.setOperation("AcceptResponse");
        notice.setOperationUser(old.getContactBean());
        InviteFriendBean accepted = InviteFriendBean.obtain(notice);
        // obtain builds a fresh bean, so the read state is copied over. Saving moves it to newest.
        accepted.isRead = old.isRead;
        saveInviteFriend(accepted);
    }

    private static boolean matches(UserBase user, String key) {
        // A user without a stored profile never matches a non-empty filter.
        return user != null && (contains(user.getNickname(), key) || contains(user.getShowRemarkName(), key));
    }

    private static boolean contains(String text, String key) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(key);
    }

    private static void postChange(long userId) {
        postChange(Collections.singleton(userId));
    }

    private static void postChange(Collection<Long> userIds) {
        InviteUserChangeEvent event = new InviteUserChangeEvent();
        event.getUserIds().addAll(userIds);
        EventBus.getDefault().post(event);
    }
}
