package vchat.common.event;

import java.util.HashSet;
import java.util.Set;

/**
 * The info of these other users changed.
 */
public class UserChangeEvent {
    /**
     * Filled through the getter; repeated ids collapse and order is not kept.
     */
    private final Set<Long> userIds = new HashSet<>();

    public Set<Long> getUserIds() {
        return userIds;
    }
}
