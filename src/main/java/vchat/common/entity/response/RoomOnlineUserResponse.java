package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import vchat.common.entity.RoomUser;

/**
 * Answer of GetRoomUsers: a page of the users in the room, how many are in it, and the cursor of
 * the next page.
 */
public class RoomOnlineUserResponse {

    @SerializedName("users")
    private List<RoomUser> users;
    /**
     * Everyone in the room, not the size of this page.
     */
    @SerializedName("online_num")
    private int online_num;
    /**
     * Cursor of the next page as a long; 0 when the answer lacks it.
     */
    @SerializedName("last_score")
    private long last_score;

    public List<RoomUser> getUsers() {
        return users;
    }

    public int getOnline_num() {
        return online_num;
    }

    public long getLast_score() {
        return last_score;
    }
}
