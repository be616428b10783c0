package vchat.common.event;

/**
 * A gift package was paid for.
 */
public class GiftPackagePaySuccessEvent {
}
