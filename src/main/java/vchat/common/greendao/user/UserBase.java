package vchat.common.greendao.user;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * What the app shows of any user: ids, name, avatar and sex.
 */
public class UserBase implements Serializable {

    @SerializedName("user_id")
    public long userId;
    @SerializedName("ry_id")
    public String ryId;
    public String nickname;
    public String avatar;
    @SerializedName("thumbnail_avatar")
    public String thumbnailAvatar;
    public int sex;
    @SerializedName("remark_name")
    public String remarkName;
    @SerializedName("user_type")
    public int userType;
    /** The server's relation weight to the logged-in user; 1 means friends. */
    public int relation;
    /** When this copy was fetched from the server, in milliseconds. */
    public long updateTime;

    /**
     * Copies every UserBase field and leaves out the User-only ones. The result is a plain
     * UserBase, so its isVip() is always false.
     */
    public static UserBase fromUser(User user) {
        UserBase base = new UserBase();
        base.userId = user.userId;
        base.ryId = user.ryId;
        base.nickname = user.nickname;
        base.avatar = user.avatar;
        base.thumbnailAvatar = user.thumbnailAvatar;
        base.sex = user.sex;
        base.remarkName = user.remarkName;
        base.userType = user.userType;
        base.relation = user.relation;
        base.updateTime = user.updateTime;
        return base;
    }

    public static boolean isOwnerFriend(int relation) {
        // Only weight 1 counts as friends; a blocked user (3) and every other weight do not.
        return relation == 1;
    }

    public boolean isOwnerFriend() {
        return isOwnerFriend(relation);
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }

    public String getRyId() {
        return ryId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getSex() {
        return sex;
    }

    /** The small avatar when the server sent one, else the full one. */
    public String getThumbnailAvatar() {
        // TextUtils.isEmpty treats null and "" alike. The fallback avatar may itself be null.
        return TextUtils.isEmpty(thumbnailAvatar) ? avatar : thumbnailAvatar;
    }

    /** The name to show: the remark, else the nickname. */
    public String getShowRemarkName() {
        // Gives the same result as getShowNickname.
        return getShowNickname();
    }

    /** The remark the user gave this contact, else the contact's own nickname. */
    public String getShowNickname() {
        // An empty remark falls back to the nickname, just like a null one.
        return TextUtils.isEmpty(remarkName) ? nickname : remarkName;
    }

    /** The base profile carries no VIP flag; the profiles that do (User, RoomUser) tell. */
    public boolean isVip() {
        return false;
    }

    /** MCN users are the hosts who answer paid calls and video matches. */
    public boolean isMcnUser() {
        // Only userType 1 counts; every other value is an ordinary user.
        return userType == 1;
    }
}
