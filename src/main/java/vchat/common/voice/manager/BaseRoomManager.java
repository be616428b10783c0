package vchat.common.voice.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.kevin.core.http.net.exception.RestException;
import com.kevin.core.utils.LogUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.rong.imlib.RongIMClient;

/**
 * Shared base of the room managers (voice room, night club): a main-thread handler whose message 0
 * calls {@link #onStopped()}, and blocking wrappers around the RongCloud chat-room calls. The
 * wrappers wait for the IM callback, which arrives on the main thread, so they must be called from
 * a worker thread.
 */
public class BaseRoomManager {

    private static final String TAG = "room_base";

    /** Chat-room history messages fetched on join: -1 fetches none. */
    private static final int NO_HISTORY = -1;

    /**
     * A callback that never comes fails the call after 15 seconds instead of holding the worker
     * for good.
     */
    private static final long TIMEOUT_SECONDS = 15;

    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any other message is ignored.
            if (msg.what == 0) {
                onStopped();
            }
        }
    };

    /**
     * Called on the main thread when message 0 reaches {@link #handler}.
     */
    protected void onStopped() {
    }

    /**
     * Joins a chat room that must already exist; a missing room is reported by
     * {@link RongyunStatus#needCreate()}.
     */
    protected RongyunStatus joinRongyunRoom(final String chatRoomId) {
        return await("join " + chatRoomId, new ChatRoomCall() {
            @Override
            public void start(RongIMClient.OperationCallback callback) {
                // A room that does not exist fails with the not-exist code that needCreate checks.
                RongIMClient.getInstance().joinExistChatRoom(chatRoomId, NO_HISTORY, callback);
            }
        });
    }

    /**
     * Joins the chat room, creating it when it does not exist yet.
     */
    protected RongyunStatus createRongyunRoom(final String chatRoomId) {
        return await("create " + chatRoomId, new ChatRoomCall() {
            @Override
            public void start(RongIMClient.OperationCallback callback) {
                RongIMClient.getInstance().joinChatRoom(chatRoomId, NO_HISTORY, callback);
            }
        });
    }

    protected RongyunStatus quitRongyunRoom(final String chatRoomId) {
        return await("quit " + chatRoomId, new ChatRoomCall() {
            @Override
            public void start(RongIMClient.OperationCallback callback) {
                RongIMClient.getInstance().quitChatRoom(chatRoomId, callback);
            }
        });
    }

    /**
     * Always throws: the status' code and message become a RestException, which the exec helpers
     * turn into a LocaleException with the same code.
     */
    protected void throwStatusError(RongyunStatus status) {
        LogUtil.error(TAG, "chat room error " + status.getCode() + " " + status.getMessage());
        // The RestException carries the IM's code, so callers can tell chat-room errors apart by
        // code.
        throw new RestException(null, status.getCode(), status.getMessage());
    }

    private RongyunStatus await(String what, ChatRoomCall call) {
        // The status starts as failed, so a call that never answers reads as failed.
        final RongyunStatus status = new RongyunStatus();
        // Returned without calling the IM at all.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The callback is delivered on this very thread, so waiting here would never end.
            status.set(RongyunStatus.CODE_FAILED, "chat room call on the main thread: " + what);
            return status;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        call.start(new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                status.set(RongyunStatus.CODE_SUCCESS, null);
                latch.countDown();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                status.set(errorCode.getValue(), errorCode.getMessage());
                latch.countDown();
            }
        });
        try {
            if (!latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                status.set(RongyunStatus.CODE_FAILED, "chat room call timed out: " + what);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so code further up still sees it.
            Thread.currentThread().interrupt();
            status.set(RongyunStatus.CODE_FAILED, "chat room call interrupted: " + what);
        }
        LogUtil.d(TAG, what + " -> " + status.getCode());
        return status;
    }

    private interface ChatRoomCall {
        void start(RongIMClient.OperationCallback callback);
    }

    /**
     * Result of one chat-room call: code 0 on success, otherwise the IM error code and message.
     */
    public static class RongyunStatus {
        static final int CODE_SUCCESS = 0;
        static final int CODE_FAILED = -1;

        /**
         * Volatile, so the waiting thread reads what the main-thread callback wrote.
         */
        private volatile int code = CODE_FAILED;
        private volatile String message;

        /**
         * Synchronized, so code and message change together.
         */
        synchronized void set(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public boolean isSuccess() {
            return code == CODE_SUCCESS;
        }

        /** The chat room does not exist yet and has to be created. */
        public boolean needCreate() {
            return code == RongIMClient.ErrorCode.RC_CHATROOM_NOT_EXIST.getValue();
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
