/*
 * AdMob interstitial whose loading and showing come entirely from the parent, which uses "ad unit
 * id" in its empty-id failure message.
 */
package vchat.common.ad.interstitial;

/** AdMob interstitial (platform 2). */
public class GoogleInterstitialAd extends PlatformStandInInterstitialAd {

    public GoogleInterstitialAd() {
        super("ad unit id");
    }
}
