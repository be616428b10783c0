package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import vchat.common.entity.RecommendUser;
import vchat.common.greendao.user.UserBase;

/**
 * One batch of the swipe-match screen: the users, the top of the rank, and when the next batch can
 * be fetched. Times on the wire are server seconds; after setTime and notifyServerTime the next
 * batch time is also known on this device's clock (milliseconds).
 */
public class MatchData {

    @SerializedName("users")
    private List<RecommendUser> users;
    @SerializedName("rank_users")
    private List<UserBase> rankUsers;
    @SerializedName("rank_url")
    private String rankUrl;
    /** When the next batch is ready, in server seconds. */
    @SerializedName("next_time")
    private long originNextTime;
    /** The server's time when it answered, in seconds. */
    @SerializedName("cur_time")
    private long serverTime;
    /** 1-based position of the lure page among the users; 0 when the batch has none. */
    @SerializedName("cover_user_position")
    private int coverUserPosition;

    /**
     * Transient, so Gson never fills it; 0 until notifyServerTime runs.
     */
    private transient long nextTime;
    private transient String gameCenterUrl;

    public List<RecommendUser> getUsers() {
        return users;
    }

    public List<UserBase> getRankUsers() {
        return rankUsers;
    }

    /**
     * False for a null or empty rank list.
     */
    public boolean hasRank() {
        return rankUsers != null && !rankUsers.isEmpty();
    }

    public String getRankUrl() {
        return rankUrl;
    }

    /**
     * Any value of 0 or below means no lure page.
     */
    public boolean hasCoverUser() {
        return coverUserPosition > 0;
    }

    public int getCoverUserPosition() {
        return coverUserPosition;
    }

    /**
     * The server time of the answer, in seconds; 0 (not sent) keeps the one in the batch.
     */
    public void setTime(long time) {
        // Negative values are ignored too, not only 0.
        if (time > 0) {
            serverTime = time;
        }
    }

    /**
     * Turns the next batch time into this device's clock, using the server time of the answer.
     */
    public void notifyServerTime() {
        // Uses only the server-side gap, so device clock skew cancels out: next_time 1000 and
        // cur_time 940 give now + 60 000 ms. Call setTime first. A next_time before cur_time
        // yields a time already past.
        nextTime = System.currentTimeMillis() + (originNextTime - serverTime) * 1000L;
    }

    /** When the next batch is ready, on this device's clock (ms). */
    public long getNextTime() {
        return nextTime;
    }

    /** Now, on this device's clock (ms). */
    public long getCurTime() {
        return System.currentTimeMillis();
    }

    /** The next batch time as the server sent it; batches of one round share it. */
    public long getOriginNextTimeStamp() {
        return originNextTime;
    }

    public void setGameCenterUrl(String gameCenterUrl) {
        this.gameCenterUrl = gameCenterUrl;
    }
}
