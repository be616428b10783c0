package vchat.common.event;

/**
 * The logged-in user's info changed.
 */
public class UserInfoChangeEvent {
}
