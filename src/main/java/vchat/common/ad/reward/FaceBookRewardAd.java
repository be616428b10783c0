package vchat.common.ad.reward;

/** Facebook Audience Network rewarded video (platform 1). */
public class FaceBookRewardAd extends PlatformStandInRewardAd {

    public FaceBookRewardAd() {
        // Used only to name the id in the failure message for an empty placement id.
        super("placement id");
    }
}
