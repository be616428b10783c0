package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import vchat.common.greendao.user.UserBase;

/**
 * The voice room's wheel (heart-draw) game as the room info carries it ("wheel_game"): status 1
 * while members join, 2 and 3 once it runs. The members are kicked out one by one in kickList order
 * from startTime (seconds) on, and winUserId is the one left.
 */
public class WheelGame {

    @SerializedName("game_id")
    private long gameId;
    @SerializedName("status")
    private int status;
    @SerializedName("create_id")
    private long createId;
    /**
     * Server time in seconds; convert it before comparing with device milliseconds.
     */
    @SerializedName("start_time")
    private long startTime;
    @SerializedName("members_list")
    private List<UserBase> membersList;
    @SerializedName("kick_list")
    private List<Long> kickList;
    /**
     * 0 when the server sends no winner.
     */
    @SerializedName("win_user_id")
    private long winUserId;

    public long getGameId() {
        return gameId;
    }

    public int getStatus() {
        return status;
    }

    /** Id of the user who opened the game. */
    public long getCreateId() {
        return createId;
    }

    public long getStartTime() {
        return startTime;
    }

    /** Never null. */
    public List<UserBase> getMembersList() {
        // A missing list gives a new empty one on each call, so items added to it are not kept
        // here.
        return membersList != null ? membersList : new ArrayList<>();
    }

    /** User ids in the order they are kicked out; never null. */
    public List<Long> getKickList() {
        return kickList != null ? kickList : new ArrayList<>();
    }

    public long getWinUserId() {
        return winUserId;
    }
}
