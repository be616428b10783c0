package vchat.common.event;

/**
 * The wheel game started (type 0) or changed state (type 1).
 */
public class WheelGameActionEvent {
    private int type;

    public int getType() {
        return type;
    }
}
