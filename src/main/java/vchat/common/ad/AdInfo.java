package vchat.common.ad;

/**
 * An ad handler of a pool together with the ad unit it loads.
 */
public class AdInfo<T> {

    /**
     * All three fields start null. The setters accept any value without checks.
     */
    private T ad;
    private String adId;
    private String placementId;

    public T getAd() {
        return ad;
    }

    public void setAd(T ad) {
        this.ad = ad;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }
}
