/*
 * Answers the contacts calls from the logged-in user's UserStore. Reads by user id or RongCloud id
 * return copies made by the store, and writes go through its save and updateRelation. The friend
 * list and the friend search both filter a full read of the store. getUser and updateStatus fall
 * back to a server fetch by slave_id for a user not stored yet, so in that case they wait on the
 * network.
 */
package vchat.common.provider.contacts;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import vchat.common.event.VisitorChangeEvent;
import vchat.common.greendao.im.ImInviteNtfVisitor;
import vchat.common.greendao.user.UserBase;

/**
 * The logged-in user's contacts, read from and written to the local UserStore. A user asked for by
 * id who is not stored yet is loaded from the server, as the friend actions need the user.
 */
public class RelationProvider implements IRelationProvider {

    @Override
    public void init(Context context) {
    }

    @Override
    public UserBase getUser(long userId) {
        UserStore store = UserStore.of(null);
        UserBase user = store.get(userId);
        // A stored user wins. Only on a miss is the profile fetched, and fetch also stores it, so
        // the next call finds it locally.
        return user != null ? user : store.fetch("slave_id", userId);
    }

    @Override
    public UserBase getUserByRyId(String ryId) {
        return UserStore.of(null).getByRyId(ryId);
    }

    @Override
    public Map<String, UserBase> getUsersByRyIds(List<String> ryIds) {
        UserStore store = UserStore.of(null);
        Map<String, UserBase> map = new HashMap<>();
        // RongCloud ids with no stored user are left out, so the map can be smaller than the list;
        // a repeated id gives one entry.
        for (String ryId : ryIds) {
            UserBase user = store.getByRyId(ryId);
            if (user != null) {
                map.put(ryId, user);
            }
        }
        return map;
    }

    @Override
    public void saveUser(UserBase user) {
        UserStore.of(null).save(user);
    }

    /** The visitor is kept as a known user, and the visitor entries are told to refresh. */
    @Override
    public void saveVisitor(ImInviteNtfVisitor visitor) {
        if (visitor.getUser() != null) {
            UserStore.of(null).save(visitor.getUser());
        }
        // Posted even when the notice carries no user, so nothing was saved.
        EventBus.getDefault().post(new VisitorChangeEvent());
    }

    @Override
    public void updateStatus(long userId, int status) {
        UserStore.of(null).updateRelation(userId, status);
    }

    @Override
    public List<UserBase> getFriendList() {
        List<UserBase> friends = new ArrayList<>();
        for (UserBase user : UserStore.of(null).getAll()) {
            // Users keep the order in which the store first received them, since getAll walks it
            // in insertion order.
            if (UserBase.isOwnerFriend(user.getRelation())) {
                friends.add(user);
            }
        }
        return friends;
    }

    @Override
    public List<UserBase> searchFriends(String keyword) {
        // Case is ignored on both sides using the root locale. A null keyword becomes the empty
        // string, which every non-null name contains, so it returns each friend with a nickname or
        // remark name.
        String key = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        List<UserBase> found = new ArrayList<>();
        for (UserBase user : getFriendList()) {
            if (contains(user.getNickname(), key) || contains(user.getShowRemarkName(), key)) {
                found.add(user);
            }
        }
        return found;
    }

    private static boolean contains(String text, String key) {
        // A null name never matches.
        return text != null && text.toLowerCase(Locale.ROOT).contains(key);
    }
}
