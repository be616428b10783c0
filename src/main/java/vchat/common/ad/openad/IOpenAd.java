package vchat.common.ad.openad;

import android.content.Context;

import vchat.common.ad.IAd;

/**
 * A full-screen ad shown at launch.
 */
public interface IOpenAd extends IAd {

    /**
     * Shows the loaded ad over the current activity. Returns false when it cannot be shown (not
     * loaded, invalidated, no activity); otherwise onClosed runs on the main thread once the user
     * has closed it.
     */
    boolean show(Runnable onClosed);

    /**
     * Loads and blocks the calling thread until the platform answers. Must not be called on the
     * main thread, where the platform delivers its answer. Returns true when an ad was loaded.
     */
    boolean loadSync(Context context);

    /** Loads; the callback is told on the main thread. */
    void loadAsync(Context context, ILoadCallback callback);
}
