package vchat.common.ad;

import vchat.common.entity.AdItem;

/**
 * A loaded ad of any kind (open-app, native), kept until it is shown or released.
 */
public interface IAd {

    /** The platform's ad unit id (AdItem.ad_id). */
    String getAdId();

    /** AdItem.type of the item it was loaded from. */
    String getAdType();

    /** The item it was loaded from, so the same item can be asked again. */
    AdItem getAdItem();

    /** True once released, shown (one-shot ads) or older than the position's ad_cache_time. */
    boolean isAdInvalidated();

    /**
     * After this, isAdInvalidated returns true and the ad must not be shown.
     */
    void release();
}
