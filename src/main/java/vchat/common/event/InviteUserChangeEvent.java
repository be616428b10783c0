package vchat.common.event;

import java.util.HashSet;
import java.util.Set;

/**
 * The friend-invite state of these users changed.
 */
public class InviteUserChangeEvent {
    /**
     * Starts empty; add ids through the live set returned, duplicates collapse.
     */
    private final Set<Long> userIds = new HashSet<>();

    public Set<Long> getUserIds() {
        return userIds;
    }
}
