package vchat.common.event;

import java.util.HashSet;
import java.util.Set;

/**
 * Group chats were removed: by group id and by conversation target id.
 */
public class GroupChatInfoRemoveEvent {
    /**
     * Both sets start empty; fill either or both through the getters, duplicates collapse.
     */
    private final Set<Long> groupIds = new HashSet<>();
    private final Set<String> targetIds = new HashSet<>();

    public Set<Long> getGroupIds() {
        return groupIds;
    }

    public Set<String> getTargetIds() {
        return targetIds;
    }
}
