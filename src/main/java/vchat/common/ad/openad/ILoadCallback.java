package vchat.common.ad.openad;

/**
 * Result of IOpenAd.loadAsync, told on the main thread.
 */
public interface ILoadCallback {

    void onLoaded();

    /**
     * No ad was loaded, so show returns false until a later load succeeds.
     */
    void onFailed();
}
