package vchat.common.model;


import vchat.common.greendao.user.UserBase;

/**
 * One member of a group chat: the user's base profile, where nickname is the member's name in
 * this group (set from the contact store when notices are shown).
 */
public class GroupChatMember extends UserBase {

    public GroupChatMember() {
    }

    /**
     * Sets the UserBase fields directly; fields not listed keep their defaults.
     */
    public GroupChatMember(long userId, String ryId, String nickname, String avatar,
                           String thumbnailAvatar, int sex, String showRemarkName) {
        this.userId = userId;
        this.ryId = ryId;
        this.nickname = nickname;
        this.avatar = avatar;
        this.thumbnailAvatar = thumbnailAvatar;
        this.sex = sex;
        // The showRemarkName argument is stored in remarkName.
        this.remarkName = showRemarkName;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
