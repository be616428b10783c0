package vchat.common.event;

/**
 * The wheel game started (type 0) or changed state (type 1).
 */
public class WheelGameActionEvent {
    private int type;

    /**
     * Leaves type at 0, which reads the same as a start event.
     */
    public WheelGameActionEvent() {
    }

    public WheelGameActionEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
