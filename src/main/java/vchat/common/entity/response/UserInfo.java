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

    public List<String> getPushToics() {
        return pushTopics;
    }
}
