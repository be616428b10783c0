package vchat.common.mvp;

/**
 * A failure whose message is meant for the user as it stands.
 */
public class NotifyUserException extends RuntimeException {

    public NotifyUserException(String message) {
        // The message should read well to the user without further text.
        super(message);
    }
}
