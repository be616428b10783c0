package vchat.common.event;

/**
 * The reward-ad count changed, so the home ad entry is re-checked.
 */
public class Ad10CountChangeEvent {
}
