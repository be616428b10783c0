package vchat.common.event;

/**
 * The lure offer dialog was asked for.
 */
public class LureDialogEvent {
}
