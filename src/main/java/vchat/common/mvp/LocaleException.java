package vchat.common.mvp;

import com.kevin.core.http.net.exception.RestException;

/**
 * The one error type that execs hand to their views: a server error keeps the server's code and
 * message, any other failure gets code -1.
 */
public class LocaleException extends RuntimeException {

    private final int code;
    private boolean silent;

    public LocaleException(Throwable cause) {
        // With a null cause the message is null and the code is -1.
        super(cause == null ? null : cause.getMessage(), cause);
        // Wrapping a LocaleException again keeps its code and silent flag.
        if (cause instanceof LocaleException) {
            code = ((LocaleException) cause).code;
            silent = ((LocaleException) cause).silent;
        } else if (cause instanceof RestException) {
            code = ((RestException) cause).getCode();
        } else {
            // Any failure other than a server error gets -1.
            code = -1;
        }
    }

    /**
     * Exceptions made here start with silent false.
     */
    public LocaleException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }
}
