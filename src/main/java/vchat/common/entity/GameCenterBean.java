package vchat.common.entity;

/**
 * The game center's content; GameInfo is one game entry of its list.
 */
public class GameCenterBean {

    /** One game of the game center list. */
    public static class GameInfo {
    }
}
