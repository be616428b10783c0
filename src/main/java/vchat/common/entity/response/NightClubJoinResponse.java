package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;

import vchat.common.entity.RoomUser;

/**
 * Answer of GetNightClubJoinUserInfo: the guest in the room and when they joined.
 */
public class NightClubJoinResponse {

    @SerializedName("user")
    private RoomUser user;
    /**
     * Left 0 when the answer has no join_time, since the long keeps its default.
     */
    @SerializedName("join_time")
    private long joinTime;

    public RoomUser getUser() {
        return user;
    }

    public long getJoinTime() {
        return joinTime;
    }
}
