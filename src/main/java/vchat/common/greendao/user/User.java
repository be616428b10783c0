package vchat.common.greendao.user;

import com.google.gson.annotations.SerializedName;

/**
 * A user's profile as the server describes it.
 */
public class User extends UserBase {

    public String birthday;
    public int nation;
    public String profile;
    public int level;
    @SerializedName("nick_id")
    public String nickId;
    @SerializedName("user_interests")
    public Integer[] userInterests;
    public int is_vip;

    /** The app's own assistant account, which sends the system notices. */
    private static final User HELPER = new User();

    static {
        HELPER.userId = 10000;
        HELPER.ryId = "10000";
        HELPER.nickname = "Assistant";
    }

    public static User getHelper() {
        return HELPER;
    }

    /** The app's own account with this id, or null for an ordinary user. */
    public static User getSystemUserByUid(long uid) {
        return uid == HELPER.userId ? HELPER : null;
    }

    public int getVip() {
        return is_vip;
    }

    /** The signature is the profile text. */
    public String getSign() {
        return profile;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getNick_id() {
        return nickId;
    }
}
