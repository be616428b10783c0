/*
 * AdMob app-open ad whose load and show behaviour comes entirely from the parent, which receives
 * "ad unit id" to name the id in its failure message.
 */
package vchat.common.ad.openad;

import android.content.Context;

import vchat.common.entity.AdItem;
import vchat.common.entity.Ads;

/** AdMob app-open ad (platform 2). */
public class GoogleOpenAd extends PlatformStandInOpenAd {

    public GoogleOpenAd(Context context, Ads ads, AdItem item) {
        super(ads, item, "ad unit id");
    }
}
