package vchat.common.voice;

import com.google.gson.annotations.SerializedName;

import vchat.common.greendao.user.User;

/**
 * One row of a voice room's coin ranking: the user, the coins counted for them and their
 * zero-based rank.
 */
public class CoinListItem {

    /**
     * Null when absent. RoomInfo.refreshStats skips such rows.
     */
    @SerializedName("user")
    private User user;
    @SerializedName("coin")
    private long coin;
    @SerializedName("rank")
    private int rank;

    public User getUser() {
        return user;
    }

    /**
     * Summed per user by the server; kept as a long.
     */
    public long getCoin() {
        return coin;
    }

    /** 0 for first place. */
    public int getRank() {
        return rank;
    }
}
