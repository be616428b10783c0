package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import vchat.common.greendao.user.User;

/**
 * The logged-in user: the profile plus the session and IM tokens and the account's state.
 */
public class UserInfo extends User {

    public String token;
    @SerializedName("ry_token")
    public String ryToken;
    /** 2 marks a paying user. */
    public int type;
    public int complete_percent;
    @SerializedName("forbid_update_nation")
    public int forbidUpdateNation;
    @SerializedName("push_topics")
    public List<String> pushTopics;
    /** 1 on the account's first login. */
    @SerializedName("first_login")
    public int firstLogin;
    @SerializedName("country_code")
    public String countryCode;
    @SerializedName("night_club_host")
    public int nightClubHost;
    /**
     * The key must stay siging_user, exactly as the server sends it.
     */
    @SerializedName("siging_user")
    public int sigingUser;
    /** 1 when the home screen offers the user the lucky wheel of free video calls. */
    @SerializedName("is_show_gift_video")
    public int isShowGiftVideo;
    /** When the account was registered, in seconds; 0 when not known. */
    @SerializedName("register_time")
    public long registerTime;

    /** A paying user. */
    public boolean isChargeUser() {
        // Only type 2 counts as paying; every other value, including 0 when missing, does not.
        return type == 2;
    }

    public boolean isNightClubHost() {
        // Only 1 counts; a missing key leaves 0, which is not a host.
        return nightClubHost == 1;
    }

    /** A host under contract with the app. */
    public boolean isSigingUser() {
        return sigingUser == 1;
    }

    /** Whole days since the account was registered (0 on the first day, or when not known). */
    public int registerDays() {
        // A missing or unset register time counts as day 0.
        if (registerTime <= 0) {
            return 0;
        }
        // Both sides in seconds, so the millisecond clock is divided by 1000 first.
        long seconds = System.currentTimeMillis() / 1000 - registerTime;
        // Clamped at 0 when the device clock is behind registerTime; e.g. 90000 seconds is 90000 /
        // 86400 = day 1.
        return (int) Math.max(0, seconds / (24 * 60 * 60));
    }

    public List<String> getPushToics() {
        return pushTopics;
    }
}
