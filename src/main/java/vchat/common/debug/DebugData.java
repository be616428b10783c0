package vchat.common.debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug lines kept in memory for the debug panel's log list.
 */
public final class DebugData {

    private static final DebugData INSTANCE = new DebugData();

    /**
     * Returned as is, so callers change this very list; it is not synchronized.
     */
    private final List<String> logs = new ArrayList<>();

    private DebugData() {
    }

    public static DebugData getInstance() {
        return INSTANCE;
    }

    public List<String> getLogs() {
        return logs;
    }
}
