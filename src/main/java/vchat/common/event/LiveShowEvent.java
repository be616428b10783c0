/*
 * Publishers set type to one of two codes, exposed only through static getters since the constants
 * are private.
 */
package vchat.common.event;

/**
 * The live show ended or was closed.
 */
public class LiveShowEvent {
    private static final int TYPE_END = 1;
    private static final int TYPE_CLOSE = 2;

    /**
     * Stays 0, which is neither code, until setType runs.
     */
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public static int getTypeEnd() {
        return TYPE_END;
    }

    public static int getTypeClose() {
        return TYPE_CLOSE;
    }
}
