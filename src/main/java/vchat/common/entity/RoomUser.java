/*
 * Builds the room's view of a user: Gson fills the annotated server fields, fromUser copies a
 * stored User's profile into a fresh instance, and the room UI then sets the transient flags
 * through the setters. Gson skips transient fields, so every parsed or copied instance starts with
 * them false or null.
 */
package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;

/**
 * A user as voice and night-club rooms show them: the base profile plus birthday, nick id, VIP flag,
 * signature and type from the server, and display state kept only on this device (speaking, seat
 * animation, place in the user-list dialog), which is never sent or stored.
 */
public class RoomUser extends UserBase {

    @SerializedName("birthday")
    private String birthday;
    @SerializedName("nick_id")
    private String nickId;
    /** 1 for a VIP. */
    @SerializedName("is_vip")
    private int vip;
    @SerializedName("sign")
    private String sign;
    @SerializedName("type")
    private int type;

    private transient boolean speaking;
    private transient boolean playAnimation;
    private transient String animationUrl;
    private transient String resultImageUrl;
    private transient boolean approveUser;
    private transient boolean headerUser;
    private transient String header;

    /**
     * Copies the profile, birthday and nick id only; vip, sign and type stay 0 or null until set,
     * so a copied user reads as not VIP. A null user throws NullPointerException at the first
     * field read.
     */
    public static RoomUser fromUser(User user) {
        RoomUser roomUser = new RoomUser();
        roomUser.userId = user.userId;
        roomUser.ryId = user.ryId;
        roomUser.nickname = user.nickname;
        roomUser.avatar = user.avatar;
        roomUser.thumbnailAvatar = user.thumbnailAvatar;
        roomUser.sex = user.sex;
        roomUser.remarkName = user.remarkName;
        roomUser.userType = user.userType;
        roomUser.birthday = user.birthday;
        roomUser.nickId = user.nickId;
        return roomUser;
    }

    public void setRyId(String ryId) {
        this.ryId = ryId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * Stores into nickId despite the underscore in the setter's name.
     */
    public void setNick_id(String nickId) {
        this.nickId = nickId;
    }

    public int getVip() {
        return vip;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }

    @Override
    public boolean isVip() {
        // Only the exact value 1 counts: 0, 2 or any other stored number gives false, so setVip(2)
        // still leaves the user non-VIP.
        return vip == 1;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSpeaking() {
        return speaking;
    }

    /**
     * Nothing here resets the flag, so it holds until the next call.
     */
    public void setSpeaking(boolean speaking) {
        this.speaking = speaking;
    }

    public boolean isPlayAnimation() {
        return playAnimation;
    }

    public void setPlayAnimation(boolean playAnimation) {
        this.playAnimation = playAnimation;
    }

    public String getAnimationUrl() {
        return animationUrl;
    }

    public void setAnimationUrl(String animationUrl) {
        this.animationUrl = animationUrl;
    }

    public String getResultImageUrl() {
        return resultImageUrl;
    }

    public void setResultImageUrl(String resultImageUrl) {
        this.resultImageUrl = resultImageUrl;
    }

    /** Listed in the dialog's seat-request section. */
    public boolean isApproveUser() {
        return approveUser;
    }

    /**
     * Independent of headerUser: a row may be both a seat-request entry and the first row of its
     * section.
     */
    public void setApproveUser(boolean approveUser) {
        this.approveUser = approveUser;
    }

    /** First row of a dialog section, showing the section header. */
    public void setIsheaderUser(boolean headerUser) {
        this.headerUser = headerUser;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * header stays null unless setHeader was called, even when this flag is true.
     */
    public boolean isHeaderUser() {
        return headerUser;
    }

    public String getHeader() {
        return header;
    }
}
