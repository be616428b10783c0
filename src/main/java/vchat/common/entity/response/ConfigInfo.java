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
    /** The newest release; the app offers an update when its own version code is lower. */
    public Version version;
    /** The banners the screens show, each at its position. */
    public java.util.List<vchat.common.entity.CommonBanner> banners;
    /** The chat-interest tags a user can record a voice intro for. */
    @SerializedName("chat_tags")
    public java.util.List<vchat.common.entity.ChatTag> chatTags;
    /** The interest tags a user picks for the profile (user_interests holds their ids). */
    public java.util.List<UserTags> interests;
    /** Texts for sharing the app (the settings screen's invite entry). */
    public ShareInfo share;
    /** The entries of the home header (key 1 video match, 3 games) and whether each shows a badge. */
    @SerializedName("header_banner_setting")
    public java.util.List<HeaderBannerSetting> headerBannerSetting;
    /** Whether the home header shows the video match entry to users who are not hosts. */
    public boolean show_video_match_banner;
    /** How the 1-to-1 call engine encodes (VideoChatManager). */
    public Encoder encoder;
    /** The clips the voice call screen plays (PublicManager.currentVideo). */
    public java.util.List<VideoItemBean> videos;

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

    /**
     * Keys are the field names as written, mixing camel and snake case. Renaming a field stops it
     * being filled, and it then reads 0 or false.
     */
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
        /**
         * All false, null or empty when the server sends no log_monitor.
         */
        public boolean upload_log;
        public boolean upload_all;
        public boolean monitor_enable;
        public boolean all_catch;
        public String receive_targetId;
        public java.util.List<String> tags;
        public java.util.List<Long> sender_uids;
    }

    /** One entry of the home header. */
    public static class HeaderBannerSetting {
        public int key;
        /**
         * The Java name differs from the key; badge_show is what the server sends.
         */
        @SerializedName("badge_show")
        public boolean isBadge_show;
    }

    /** One interest tag. */
    public static class UserTags {
        /**
         * The value user_interests stores for this tag.
         */
        public int id;
        public String name;
    }

    /** A country's dialling prefix, e.g. "+91". */
    public static class Country {
        public String value;
    }

    /** A release: its version code and name, the prompt's title and text, and where to get it. */
    public static class Version {
        @SerializedName("version_code")
        public int versionCode;
        @SerializedName("version_name")
        public String versionName;
        public String title;
        public String info;
        public String url;
    }

    /** Present when new users are to complete their profile after signing in. */
    public static class LoginConfig {
    }

    /**
     * The call engine's settings: the Agora audio profile and scenario, and the video size,
     * frame rate and bitrate (0: the SDK's standard bitrate). Defaults when the server sends none.
     */
    public static class Encoder {
        /**
         * Handed to Agora as its audio profile and scenario numbers; 0 when absent.
         */
        public int aprofile;
        public int ascene;
        /**
         * These defaults survive parsing only for keys missing from a sent encoder object. An
         * explicit 0 overrides them, and with no encoder object at all the field is null.
         */
        public int width = 640;
        public int height = 360;
        public int fps = 15;
        public int bitrate;
    }

    /** A clip the voice call screen plays. */
    public static class VideoItemBean {
        public String video;
    }
}
