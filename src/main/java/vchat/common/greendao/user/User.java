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
}
