package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;

/**
 * The peer of a random video match ("user" of MATCH_CALL): the base profile plus level, country,
 * identity and the diamonds the peer charges per video minute.
 */
public class VideoMatchUser extends UserBase {

    /**
     * fromUserBase sets only level and nation here, so identity and videoChargeNum stay 0 for a
     * user built that way.
     */
    @SerializedName("level")
    private int level;
    @SerializedName("nation")
    private int nation;
    @SerializedName("identity")
    private int identity;
    @SerializedName("video_charge_num")
    private int videoChargeNum;

    /** A match user with the given profile; level and country too when it is a full User. */
    public static VideoMatchUser fromUserBase(UserBase base) {
        VideoMatchUser user = new VideoMatchUser();
        user.userId = base.userId;
        user.ryId = base.ryId;
        user.nickname = base.nickname;
        user.avatar = base.avatar;
        user.thumbnailAvatar = base.thumbnailAvatar;
        user.sex = base.sex;
        user.remarkName = base.remarkName;
        user.userType = base.userType;
        // Unlike RoomUser.fromUser, this also copies relation and updateTime.
        user.relation = base.relation;
        user.updateTime = base.updateTime;
        // Only a full User has level and nation. For a plain UserBase both stay 0.
        if (base instanceof User) {
            user.level = ((User) base).level;
            user.nation = ((User) base).nation;
        }
        return user;
    }

    public int getLevel() {
        return level;
    }

    public int getNation() {
        return nation;
    }

    public void setNation(int nation) {
        this.nation = nation;
    }

    public int getIdentity() {
        return identity;
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public int getVideoChargeNum() {
        return videoChargeNum;
    }

    public void setVideoChargeNum(int videoChargeNum) {
        this.videoChargeNum = videoChargeNum;
    }
}
