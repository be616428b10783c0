package vchat.common.event;

import java.util.HashSet;
import java.util.Set;

/**
 * These users became friends, by user id and by RongCloud id.
 */
public class UserBeFriendEvent {
    /**
     * Filled through the getter; a HashSet drops repeated ids and keeps no order. Nothing ties the
     * two sets to each other.
     */
    private final Set<Long> userIds = new HashSet<>();
    private final Set<String> ryIds = new HashSet<>();

    public Set<Long> getUserIds() {
        return userIds;
    }

    public Set<String> getRyIds() {
        return ryIds;
    }
}
