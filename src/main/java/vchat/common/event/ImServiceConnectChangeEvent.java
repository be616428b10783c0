package vchat.common.event;

/**
 * The IM connection changed: 2 connected, 1 disconnected. Publishers write state, and the
 * subscriber reads it.
 */
public class ImServiceConnectChangeEvent {
    public int state;
    public int status;
}
