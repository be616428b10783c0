package vchat.common.agora;

import android.view.View;
import android.view.ViewGroup;

/**
 * The user's own camera preview shown while looking for a match: one preview for the app, shown in
 * the container it was last attached to. It runs while enabled; stopping it frees the camera until
 * it is enabled or reset again. Safe to call from any thread except attachTo (main thread).
 */
public class LocalPreviewManager {

    private static final LocalPreviewManager INSTANCE = new LocalPreviewManager();

    /** The id startPreview gave the running preview, or -1 when none runs. */
    private int previewId = -1;
    /**
     * Starts enabled, so the first attach starts the camera.
     */
    private boolean enabled = true;

    private LocalPreviewManager() {
    }

    public static LocalPreviewManager getInstance() {
        return INSTANCE;
    }

    /** Shows the camera in container (replacing what it held) and starts it if enabled. */
    public void attachTo(ViewGroup container) {
        // The view is set up as the local video before start, so the preview draws into it.
        View video = VoiceEngineManager.getInstance().createVideoView(container.getContext());
        container.removeAllViews();
        container.addView(video, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Only the start takes the lock; the view work stays on the calling thread.
        synchronized (this) {
            if (enabled) {
                start();
            }
        }
    }

    public synchronized void enablePreview(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            start();
        } else {
            stop();
        }
    }

    /** Stops the camera; it stays enabled, so the next attach or reset starts it again. */
    public synchronized void stopPreview() {
        stop();
    }

    /** Starts the camera afresh and enables it. */
    public synchronized void resetPreview() {
        stop();
        enabled = true;
        start();
    }

    private void start() {
        // A running preview is not started twice, and its id is kept.
        if (previewId == -1) {
            // keepAlive, so stopping this preview never releases the engine.
            previewId = VoiceEngineManager.getInstance().startPreview(true);
        }
    }

    private void stop() {
        if (previewId != -1) {
            // The id is cleared only after the engine stops, so a second stop does nothing.
            VoiceEngineManager.getInstance().stopPreview(previewId);
            previewId = -1;
        }
    }
}
