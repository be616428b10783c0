package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import vchat.common.entity.RoomUser;

/**
 * Answer of GetInviteSitUsers (and InviteSit): users asking for a seat, then a page of the room's
 * other listeners the owner may invite; last_score is the cursor of the next page.
 */
public class RoomInviteUserResponse {

    @SerializedName("request_users")
    private List<RoomUser> request_users;
    /**
     * The counts come from the server apart from the lists, which hold one page only.
     */
    @SerializedName("request_num")
    private int request_num;
    @SerializedName("online_users")
    private List<RoomUser> online_users;
    @SerializedName("online_num")
    private int online_num;
    /**
     * A string cursor here, unlike the long last_score of GetRoomUsers; pass it back as is.
     */
    @SerializedName("last_score")
    private String last_score;

    public List<RoomUser> getRequest_users() {
        return request_users;
    }

    public int getRequest_num() {
        return request_num;
    }

    public List<RoomUser> getOnline_users() {
        return online_users;
    }

    public int getOnline_num() {
        return online_num;
    }

    public String getLast_score() {
        return last_score;
    }
}
