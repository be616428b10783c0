package vchat.common.ad.reward;

/** AdMob rewarded video (platform 2). */
public class GoogleRewardAd extends PlatformStandInRewardAd {

    public GoogleRewardAd() {
        // Used only to name the id in the failure message for an empty ad unit id.
        super("ad unit id");
    }
}
