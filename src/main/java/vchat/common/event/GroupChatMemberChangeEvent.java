package vchat.common.event;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The members of some groups changed; the map is keyed by group id.
 */
public class GroupChatMemberChangeEvent {
    /**
     * Group id to changed member ids, filled through the live map the getter returns.
     */
    private final Map<Long, Set<Long>> memberChanges = new HashMap<>();

    public Map<Long, Set<Long>> getMemberChanges() {
        return memberChanges;
    }
}
