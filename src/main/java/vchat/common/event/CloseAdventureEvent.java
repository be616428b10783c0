package vchat.common.event;

/**
 * The adventure game in the voice room was closed.
 */
public class CloseAdventureEvent {
}
