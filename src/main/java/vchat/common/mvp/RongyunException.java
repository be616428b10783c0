package vchat.common.mvp;

import io.rong.imlib.RongIMClient;

/**
 * An error code from the IM library, as a failure of the call that got it.
 */
public class RongyunException extends RuntimeException {

    public RongyunException(RongIMClient.ErrorCode errorCode) {
        // Only the code's message is kept; the error code itself is not stored.
        super(errorCode.getMessage());
    }
}
