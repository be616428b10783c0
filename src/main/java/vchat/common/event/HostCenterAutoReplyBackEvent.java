package vchat.common.event;

/**
 * The user came back from the host center's auto-reply page.
 */
public class HostCenterAutoReplyBackEvent {
}
