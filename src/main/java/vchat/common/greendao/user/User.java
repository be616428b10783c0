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
    /** The photo wall: pictures and videos shown on the profile. */
    @SerializedName("background")
    public UserBg[] background_img;
    /** The chat tags the user recorded a voice intro for. */
    @SerializedName("user_chat_tags")
    public UserChatTag[] userChatTags;

    /** The app's own assistant account, which sends the system notices. */
    private static final User HELPER = new User();

    static {
        HELPER.userId = 10000;
        HELPER.ryId = "10000";
        HELPER.nickname = "Assistant";
    }

    /** A copy of the logged-in user's profile, or null when nobody is logged in. */
    public static User createOwner() {
        vchat.common.entity.response.UserInfo owner = vchat.common.manager.UserManager.getInstance().getUser();
        if (owner == null) {
            return null;
        }
        // Copies the logged-in UserInfo into a new User by a JSON round trip. Only fields whose
        // JSON names match carry over, and changes to the copy do not reach the user UserManager
        // holds.
        com.google.gson.Gson gson = new com.google.gson.Gson();
        return gson.fromJson(gson.toJson(owner), User.class);
    }

    public static User getHelper() {
        return HELPER;
    }

    /** The app's own account with this id, or null for an ordinary user. */
    public static User getSystemUserByUid(long uid) {
        // Only the assistant's id is known here; every other uid gives null.
        return uid == HELPER.userId ? HELPER : null;
    }

    public int getVip() {
        return is_vip;
    }

    @Override
    public boolean isVip() {
        // Any non-zero is_vip counts as VIP.
        return is_vip != 0;
    }

    /** The signature is the profile text. */
    public String getSign() {
        return profile;
    }

    public String getBirthday() {
        return birthday;
    }

    /** Age in full years from the birthday ("yyyy-MM-dd"), or null when it is not known. */
    public Integer getAge() {
        // The pattern checks only the start, so "1990-05-17 08:00:00" is accepted; the time part
        // is cut off at the day.
        if (birthday == null || !birthday.matches("\\d{4}-\\d{1,2}-\\d{1,2}.*")) {
            return null;
        }
        String[] parts = birthday.split("-");
        java.util.Calendar now = java.util.Calendar.getInstance();
        int year = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1].trim());
        // Drops everything from the first non-digit, so "17 08:00:00" gives 17.
        int day = Integer.parseInt(parts[2].replaceAll("\\D.*", ""));
        int age = now.get(java.util.Calendar.YEAR) - year;
        int nowMonth = now.get(java.util.Calendar.MONTH) + 1;
        // The year difference drops by one until this year's birthday has come. Born on May 17 and
        // asked on May 16, the result is one less.
        if (nowMonth < month || (nowMonth == month && now.get(java.util.Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        // A birthday in the future gives a negative age, which is returned as null.
        return age >= 0 ? age : null;
    }

    public String getNick_id() {
        return nickId;
    }

    public UserBg[] getBackground_img() {
        return background_img;
    }

    public UserChatTag[] getUserChatTags() {
        return userChatTags;
    }

    /** The shared part of this user, as the contact list keeps it. */
    public UserBase getUserBase() {
        // Builds a new UserBase on every call, so changes to it do not reach this User.
        return UserBase.fromUser(this);
    }

    /** Takes the contact-list state of a locally kept copy: remark name and relation. */
    public void setUserBase(UserBase base) {
        // Only the locally kept contact-list fields are taken; the profile data from the server
        // stays as it is.
        remarkName = base.remarkName;
        relation = base.relation;
        updateTime = base.updateTime;
    }

    /** 1 while the user is live, 2 while the user is in a call, 0 otherwise. */
    @SerializedName("live_status")
    public int liveStatus;

    public boolean isLive() {
        return liveStatus == 1;
    }

    public int getLiveStatus() {
        return liveStatus;
    }

    public void setLiveStatus(int liveStatus) {
        this.liveStatus = liveStatus;
    }

    /** Relation weight 3: the logged-in user has blocked this user. */
    public boolean isBlock() {
        return relation == 3;
    }

    public int getLevel() {
        return level;
    }
}
