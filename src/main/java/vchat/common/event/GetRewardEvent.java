package vchat.common.event;

/**
 * A free-message reward was received, so charge info is reloaded.
 */
public class GetRewardEvent {
}
