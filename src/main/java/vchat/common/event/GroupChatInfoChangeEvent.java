package vchat.common.event;

import java.util.HashSet;
import java.util.Set;

/**
 * The info of the groups with these ids changed.
 */
public class GroupChatInfoChangeEvent {
    /**
     * Final and created empty; publishers add ids through the live set the getter returns,
     * duplicates collapsing.
     */
    private final Set<Long> groupIds = new HashSet<>();

    public Set<Long> getGroupIds() {
        return groupIds;
    }
}
