package vchat.common.ad.openad;

import android.content.Context;

import vchat.common.entity.AdItem;
import vchat.common.entity.Ads;

/** Facebook Audience Network interstitial shown at launch (platform 1). */
public class FaceBookOpenAd extends PlatformStandInOpenAd {

    public FaceBookOpenAd(Context context, Ads ads, AdItem item) {
        // The context is not used here; the string is the platform's name for the ad id.
        super(ads, item, "placement id");
    }
}
