package vchat.common.entity;

/**
 * Marks the count-down page that follows the users of a match batch: it counts down to the time the
 * next batch can be fetched.
 */
public class MatchCountDown {
}
