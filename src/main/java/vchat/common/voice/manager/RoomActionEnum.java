package vchat.common.voice.manager;

/**
 * What just happened to the voice room, as RoomManager tells its IRoomActionListeners: the room
 * was joined or left, or the room page was opened or closed.
 */
public enum RoomActionEnum {
    /**
     * The first two concern the room itself, the last two only its page.
     */
    JOINED_ROOM,
    LEAVE_ROOM,
    OPEN_ROOMPAGE,
    CLOSE_ROOMPAGE
}
