package vchat.common.event;

/**
 * Login finished; every screen of the login flow closes.
 */
public class CloseLoginEvent {
}
