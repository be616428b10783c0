package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;

import vchat.common.entity.Ads;

/**
 * The app's settings as the server hands them out at start.
 */
public class ConfigInfo {

    public H5 h5;
    @SerializedName("common_config")
    public CommonConfig commonConfig;
    @SerializedName("open_ad")
    public Ads openAd;
    @SerializedName("log_monitor")
    public LogMonitorConfig logMonitor;
    public LoginConfig login;

    /** Addresses of the app's web pages. */
    public static class H5 {
        public String policy;
        public String protocol;
        public String faq;
        public String gameCenter;
        public String set_cost;
        public String rankUrl;
        public String mcn_center;
        public String luckyWheel;
        public String host_center;
        public String become_vip;
    }

    public static class CommonConfig {
        public int audioMinSecond;
        public int audioMaxSecond;
        public boolean ad_banner_newconfig_enable;
        public int rewardAdCountDown;
        public boolean upload_mcn_log;
        public int voice_list_update_time;
        public int video_match_check_second;
        public boolean recommend_tab_ad_disable;
        public int new_bie_user_refresh_time;
        public int getFreeRewardAdTimes;
        public int hiyoo_new_video_match_free_count;
        public int hiyoo_new_video_match_vip_count;
        public int hiyoo_new_video_match_product_id;
    }

    /** Which users' diagnostic logs are mirrored by IM and uploaded. */
    public static class LogMonitorConfig {
        public boolean upload_log;
        public boolean upload_all;
        public boolean monitor_enable;
        public boolean all_catch;
        public String receive_targetId;
        public java.util.List<String> tags;
        public java.util.List<Long> sender_uids;
    }

    /** Present when new users are to complete their profile after signing in. */
    public static class LoginConfig {
    }
}
