package vchat.common.entity;

import java.util.ArrayList;

/**
 * One ad position as the server configures it (the open-app ad comes in the app config as
 * open_ad, the other positions from AdManager). The items of ad_load_list are tried in order.
 * Times are in seconds.
 */
public class Ads {

    private int id;
    private boolean enable;
    /**
     * Null when the config sends no list; the order is the order the items are tried in.
     */
    private ArrayList<AdItem> ad_load_list;
    /** Seconds a request may take before it counts as failed. */
    private int ad_load_timeout;
    /** Seconds between refreshes of a shown banner or native ad; 0 or less: no refresh. */
    private int ad_refresh_interval;
    /** Seconds a loaded ad stays usable; 0 or less: until it is released. */
    private int ad_cache_time;
    /** Open-app ad: launches needed between two ads. */
    private int open_app_time;
    /** Open-app ad: seconds after the first login during which a user counts as new. */
    private long new_enanble_time;
    /** Open-app ad: whether paid users see it. */
    private boolean paiduser_enanble;
    /** Open-app ad: whether new users see it too. */
    private boolean enable_newbie_show;
    /** Newbie list: refreshes a day without an ad. */
    private int newbie_refresh_time;
    /** Newbie list: refreshes without an ad between two with one. */
    private int newbie_refresh_time_interval;
    /** Newbie list: 1-based place of the ad in a page. */
    private int ad_position;

    public int getId() {
        return id;
    }

    public boolean isEnable() {
        return enable;
    }

    public ArrayList<AdItem> getAd_load_list() {
        return ad_load_list;
    }

    /**
     * Seconds; multiply by 1000 for millisecond timers, e.g. 8 gives 8000 ms.
     */
    public int getAd_load_timeout() {
        return ad_load_timeout;
    }

    public int getAd_refresh_interval() {
        return ad_refresh_interval;
    }

    public int getAd_cache_time() {
        return ad_cache_time;
    }

    public int getOpen_app_time() {
        return open_app_time;
    }

    /**
     * Seconds, e.g. 259200 makes a user new for three days after the first login.
     */
    public long getNew_enanble_time() {
        return new_enanble_time;
    }

    public boolean isPaiduser_enanble() {
        return paiduser_enanble;
    }

    public boolean isEnable_newbie_show() {
        return enable_newbie_show;
    }

    public int getNewbie_refresh_time() {
        return newbie_refresh_time;
    }

    public int getNewbie_refresh_time_interval() {
        return newbie_refresh_time_interval;
    }

    /**
     * 1-based: 3 means index 2 in the page's list.
     */
    public int getAd_position() {
        return ad_position;
    }

    @Override
    public String toString() {
        // Log form; the newbie and open-app fields are left out.
        return "Ads{id=" + id + ", enable=" + enable + ", items=" + ad_load_list + "}";
    }
}
