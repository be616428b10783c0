package vchat.common.call;

/**
 * The current one-to-one call ended (hung up by the peer, or the peer is busy): the call screen
 * and the screens opened over it close.
 */
public class CloseCallActivityEvent {
}
