/*
 * Binds a night club room from JSON through the SerializedName keys. Each field except the creator
 * is read-only once bound, and setCreator lets the host object be replaced afterwards.
 */
package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A night club room (CreateNightClub / EnterNightClub): its IM chat room, its video channel and
 * token, and the host.
 */
public class NightClubRoomInfo {

    @SerializedName("room_id")
    private long roomId;
    @SerializedName("ry_id")
    private String ryId;
    @SerializedName("agora_channel")
    private String agoraChannel;
    @SerializedName("agora_token")
    private String agoraToken;
    @SerializedName("creator")
    private RoomUser creator;

    public long getRoomId() {
        return roomId;
    }

    public String getRyId() {
        return ryId;
    }

    public String getAgoraChannel() {
        return agoraChannel;
    }

    public String getAgoraToken() {
        return agoraToken;
    }

    public RoomUser getCreator() {
        return creator;
    }

    public void setCreator(RoomUser creator) {
        this.creator = creator;
    }

    /**
     * Leaves out agoraToken and prints only the creator's user id. A missing creator prints as
     * null instead of throwing.
     */
    @Override
    public String toString() {
        return "NightClubRoomInfo{roomId=" + roomId + ", ryId=" + ryId + ", agoraChannel=" + agoraChannel
                + ", creator=" + (creator != null ? creator.getUserId() : null) + "}";
    }
}
