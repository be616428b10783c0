package vchat.common.event;

/**
 * The user should be told that a voice room or video match is in progress.
 */
public class InVoiceRoomHintEvent {
}
