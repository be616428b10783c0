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
    @SerializedName("siging_user")
    public int sigingUser;

    /** A paying user. */
    public boolean isChargeUser() {
        return type == 2;
    }

    public boolean isNightClubHost() {
        return nightClubHost == 1;
    }

    /** A host under contract with the app. */
    public boolean isSigingUser() {
        return sigingUser == 1;
    }

    public List<String> getPushToics() {
        return pushTopics;
    }
}
