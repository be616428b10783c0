package vchat.common.provider.contacts;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.kevin.core.http.net.RestClient;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import vchat.common.event.UserChangeEvent;
import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.manager.UserManager;
import vchat.common.mvp.StorageContext;
import vchat.common.util.ParamsUtils;

/**
 * The local store of other users, kept in memory with one store per logged-in user id: profiles
 * by user id and by RongCloud id, with the relation the server last reported. Each read hands out
 * a fresh copy, so a caller changes the store only by saving. Saving over a stored user merges the
 * two (the fields the saved one carries win), so a short profile from an IM notice does not drop
 * what a full profile brought; a save that changes something posts a UserChangeEvent.
 */
public final class UserStore {

    private static final Gson GSON = new Gson();
    /** JSON name of UserBase.updateTime. */
    private static final String UPDATE_TIME = "updateTime";
    /**
     * There is one store per user id, with 0 when logged out, and no store is ever removed from
     * this map.
     */
    private static final Map<Long, UserStore> STORES = new HashMap<>();

    /** A stored user as JSON, and whether it is a full profile (User) or a short one. */
    private static final class Entry {
        final JsonObject data;
        final boolean full;

        Entry(JsonObject data, boolean full) {
            this.data = data;
            this.full = full;
        }

        UserBase toUser() {
            return GSON.fromJson(data, full ? User.class : UserBase.class);
        }
    }

    /**
     * Insertion order, so getAll lists users in the order first saved. Saving a user again keeps
     * their place.
     */
    private final Map<Long, Entry> users = new LinkedHashMap<>();
    /**
     * RongCloud id to user id. save keeps at most one id per user.
     */
    private final Map<String, Long> ryIds = new HashMap<>();

    private UserStore() {
    }

    /** The store of the context's user; a null context means the logged-in user. */
    public static synchronized UserStore of(StorageContext context) {
        // The uid is read on each call, so after another login these calls reach another store.
        long uid = uid(context);
        UserStore store = STORES.get(uid);
        if (store == null) {
            store = new UserStore();
            STORES.put(uid, store);
        }
        return store;
    }

    /** The context's user id; for a null context the logged-in user's (0 when logged out). */
    public static long uid(StorageContext context) {
        if (context != null) {
            return context.getUid();
        }
        User self = UserManager.getInstance().getUser();
        return self == null ? 0L : self.userId;
    }

    public synchronized UserBase get(long userId) {
        Entry entry = users.get(userId);
        return entry == null ? null : entry.toUser();
    }

    public synchronized UserBase getByRyId(String ryId) {
        Long userId = ryId == null ? null : ryIds.get(ryId);
        return userId == null ? null : get(userId);
    }

    /** The stored user as a full profile (a short one is read into a User), or null. */
    public synchronized User getUserByRyId(String ryId) {
        Long userId = ryId == null ? null : ryIds.get(ryId);
        Entry entry = userId == null ? null : users.get(userId);
        return entry == null ? null : GSON.fromJson(entry.data, User.class);
    }

    /** Adds the user or merges it into the stored copy; returns a copy of what is stored. */
    public UserBase save(UserBase user) {
        Entry entry;
        boolean changed;
        synchronized (this) {
            Entry old = users.get(user.getUserId());
            // A copy, so old.data stays as it was for the update-time check and the change test
            // below.
            JsonObject merged = old == null ? new JsonObject() : old.data.deepCopy();
            // Only the profile fields are kept: a subclass (a group member, a match user) is
            // read as the profile it extends.
            Class<? extends UserBase> type = user instanceof User ? User.class : UserBase.class;
            // Gson leaves out null fields, so a null field in the saved user keeps the stored
            // value. Primitive fields are always written and overwrite the stored ones.
            for (Map.Entry<String, JsonElement> e : GSON.toJsonTree(user, type).getAsJsonObject().entrySet()) {
                merged.add(e.getKey(), e.getValue());
            }
            // The time of the last fetch only moves forward; a user from an IM notice has none.
            if (old != null && old.data.has(UPDATE_TIME) && merged.has(UPDATE_TIME)
                    && old.data.get(UPDATE_TIME).getAsLong() > merged.get(UPDATE_TIME).getAsLong()) {
                merged.add(UPDATE_TIME, old.data.get(UPDATE_TIME));
            }
            // Once a full profile is stored, the entry stays full even when a short one is saved
            // over it.
            entry = new Entry(merged, user instanceof User || (old != null && old.full));
            // A change in updateTime alone does not count as a change.
            changed = old == null || old.full != entry.full || !sameProfile(old.data, merged);
            users.put(user.getUserId(), entry);
            if (user.getRyId() != null) {
                final long userId = user.getUserId();
                // Drops the user's former RongCloud id. The put then takes this id over from any
                // other user holding it.
                ryIds.values().removeIf(id -> id == userId);
                ryIds.put(user.getRyId(), userId);
            }
        }
        // Posted after the lock is released, so subscribers do not run while holding the store's
        // lock.
        if (changed) {
            postChange(user.getUserId());
        }
        // Typed by the entry, so saving a short profile over a full one still returns a User.
        return entry.toUser();
    }

    /** Removes the user; returns what was stored, or null. */
    public UserBase remove(long userId) {
        Entry removed;
        synchronized (this) {
            removed = users.remove(userId);
            // Removes one mapping with that value; save keeps no more than one per user.
            ryIds.values().remove(userId);
        }
        if (removed == null) {
            return null;
        }
        postChange(userId);
        return removed.toUser();
    }

    public synchronized List<UserBase> getAll() {
        List<UserBase> list = new ArrayList<>(users.size());
        for (Entry entry : users.values()) {
            list.add(entry.toUser());
        }
        return list;
    }

    /** Sets the stored user's relation; a user not stored yet is loaded from the server first. */
    public UserBase updateRelation(long userId, int relation) {
        UserBase user = get(userId);
        if (user == null) {
            user = fetch("slave_id", userId);
        }
        // The fetch has already saved the user. The relation is then set on a copy and saved
        // again, which posts a change when it differs.
        user.setRelation(relation);
        return save(user);
    }

    /**
     * Loads a user's profile from the server (getOtherUserInfo by slave_id or slave_ry_id), stamps
     * it with the fetch time, stores it and returns the stored copy.
     */
    public User fetch(String key, Object value) {
        Map<String, Object> params = new WeakHashMap<>();
        params.put(key, value);
        ParamsUtils.passThrough(params);
        User user = RestClient.builder()
                .url("/xchat/user/userApi/getOtherUserInfo")
                .params(params)
                .build(User.class)
                .execute();
        // Stamped before saving, so the update-time rule in save sees the new time.
        user.updateTime = System.currentTimeMillis();
        // The cast holds: saving a User makes the entry full, and a full entry reads back as a
        // User.
        return (User) save(user);
    }

    /** Equal apart from the fetch time, so a refetch that brings nothing new is no change. */
    private static boolean sameProfile(JsonObject a, JsonObject b) {
        // Copies, so removing updateTime leaves the stored data untouched.
        JsonObject x = a.deepCopy();
        JsonObject y = b.deepCopy();
        x.remove(UPDATE_TIME);
        y.remove(UPDATE_TIME);
        return x.equals(y);
    }

    private static void postChange(long userId) {
        UserChangeEvent event = new UserChangeEvent();
        event.getUserIds().add(userId);
        EventBus.getDefault().post(event);
    }
}
