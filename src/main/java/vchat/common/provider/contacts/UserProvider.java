package vchat.common.provider.contacts;

import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;

/**
 * Profiles of other users for the logged-in user: the locally stored copy, or a fresh one from
 * the server, which is then stored (UserStore).
 */
public class UserProvider {

    /** The stored profile, or null when the user is not known locally. */
    public User getUserByRyId(String ryId) {
        // A short profile is read into a User, and the fields it lacks take their defaults.
        return UserStore.of(null).getUserByRyId(ryId);
    }

    /**
     * The stored user; one not stored yet (a host the server picked for a call) is loaded from the
     * server. Callers run off the main thread.
     */
    public UserBase getUserBase(long userId) {
        UserBase user = UserStore.of(null).get(userId);
        return user != null ? user : loadUser(userId);
    }

    /** The user's full profile, loaded from the server. */
    public User loadUser(long userId) {
        // This is a blocking server call, and the answer is saved into the store before it is
        // returned.
        return UserStore.of(null).fetch("slave_id", userId);
    }

    /** The stored user; loaded from the server when not stored or when refresh is asked for. */
    public UserBase getOrFetchUserBase(long userId, boolean refresh) {
        // With refresh the store is skipped, but the fetched profile is still saved.
        UserBase user = refresh ? null : UserStore.of(null).get(userId);
        return user != null ? user : loadUser(userId);
    }

    public void updateRelation(long userId, int relation) {
        UserStore.of(null).updateRelation(userId, relation);
    }
}
