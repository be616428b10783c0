package vchat.common.event;

/**
 * The IM connection changed: 2 connected, 1 disconnected. Publishers write state, the subscriber
 * reads status.
 */
public class ImServiceConnectChangeEvent {
    /**
     * Subscribers read status, so a publisher setting only state leaves status at 0.
     */
    public int state;
    public int status;
}
