package vchat.common.event;

/**
 * The user's own profile is being saved.
 */
public class UpdateUserEvent {
}
