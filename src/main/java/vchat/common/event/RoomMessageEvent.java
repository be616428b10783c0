package vchat.common.event;

import vchat.common.im.bean.RoomMessage;

/**
 * A message was added to the voice room.
 */
public class RoomMessageEvent {
    /**
     * Null until setMessage is called before the event is posted.
     */
    private RoomMessage message;

    public RoomMessage getMessage() {
        return message;
    }

    public void setMessage(RoomMessage message) {
        this.message = message;
    }
}
