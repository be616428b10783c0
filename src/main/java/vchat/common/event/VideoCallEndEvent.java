package vchat.common.event;

/**
 * A real-time video call with uid ended; the flag says whether it lasted longer than zero, and is
 * read both as isLongCall and as isFreeCall.
 */
public class VideoCallEndEvent {
    public final long uid;
    private final boolean longCall;

    public VideoCallEndEvent(long uid, boolean longCall) {
        this.uid = uid;
        this.longCall = longCall;
    }

    public boolean isLongCall() {
        return longCall;
    }

    /**
     * Returns the same flag as isLongCall, so subscribers reading either name see one value.
     */
    public boolean isFreeCall() {
        return longCall;
    }
}
