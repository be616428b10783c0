package vchat.common.im.bean;

/**
 * Seat and room operations of a voice room, posted to the room screen in a RoomOperationEvent.
 */
public enum RoomOperation {
    /**
     * Seat operations come first; CLOSE_ROOM concerns the room as a whole.
     */
    APPLY_MICRO,
    INVITE_MICRO,
    ACCEPT_INVITE,
    REJECT_INVITE,
    BEEN_KICK_SEAT,
    CLOSE_ROOM
}
