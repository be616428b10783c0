package vchat.common.event;

/**
 * The RongCloud message database is open.
 */
public class RongyunDatabaseOpenedEvent {
}
