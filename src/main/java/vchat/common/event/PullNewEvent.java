package vchat.common.event;

/**
 * The invite (pull-new) state changed, so the invitee info is reloaded.
 */
public class PullNewEvent {
}
