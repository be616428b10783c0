package vchat.common.ad.interstitial;

/** Facebook Audience Network interstitial (platform 1). */
public class FaceBookInterstitialAd extends PlatformStandInInterstitialAd {

    public FaceBookInterstitialAd() {
        // Used only as the platform's name for the ad id in the failure message.
        super("placement id");
    }
}
