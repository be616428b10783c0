package vchat.common.entity;

/**
 * One ad unit of an ad position. platform: 1 Facebook, 2 Google (AdMob), 4 AppLovin (mediated),
 * 5 AppLovin (single slot). type: "reward", "interstitial", "native", "banner", or
 * "native_interstitial" (a native ad shown full screen at launch).
 */
public class AdItem {

    /**
     * Matched as a string, so it must be exactly one of the values listed above.
     */
    private String type;
    private int platform;
    private String ad_id;
    private String placementId;

    public String getType() {
        return type;
    }

    public int getPlatform() {
        return platform;
    }

    public String getAd_id() {
        return ad_id;
    }

    public String getPlacementId() {
        return placementId;
    }

    @Override
    public String toString() {
        // Short form for logs, e.g. "reward/2/abc"; placementId is left out.
        return type + "/" + platform + "/" + ad_id;
    }
}
