package vchat.common.util;

/**
 * The features LogMonitor keeps separate monitor logs for; the name is the log's key.
 */
public enum LogMonitorTag {
    /**
     * name() is the log key, so renaming a constant moves its logs to a new key.
     */
    VIDEO_CALL,
    VIDEO_MATCH,
    GOOGLE_PAY
}
