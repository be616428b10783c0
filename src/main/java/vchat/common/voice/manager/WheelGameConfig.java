package vchat.common.voice.manager;

import com.google.gson.annotations.SerializedName;

/**
 * Settings of the heart-draw (wheel) game (GetWheelGameConfig): how many may join, the diamonds
 * each member stakes, how many win, and the length of each phase of a round (the guess and result
 * phases in milliseconds, pick and ready in seconds).
 */
public class WheelGameConfig {

    /**
     * Gson fills these from the server's names; a field missing from the reply stays 0.
     */
    @SerializedName("max_members")
    private int maxMembers;
    @SerializedName("stake")
    private int stake;
    @SerializedName("winner_count")
    private int winnerCount;
    /**
     * guessDuration and resultDuration are in milliseconds, while pickSeconds and readySeconds are
     * in seconds: 3000 ms and 3 s are the same length.
     */
    @SerializedName("guess_duration")
    private long guessDuration;
    @SerializedName("pick_seconds")
    private int pickSeconds;
    @SerializedName("ready_seconds")
    private int readySeconds;
    @SerializedName("result_duration")
    private long resultDuration;

    public int getMaxMembers() {
        return maxMembers;
    }

    public int getStake() {
        return stake;
    }

    public int getWinnerCount() {
        return winnerCount;
    }

    public long getGuessDuration() {
        return guessDuration;
    }

    public int getPickSeconds() {
        return pickSeconds;
    }

    public int getReadySeconds() {
        return readySeconds;
    }

    public long getResultDuration() {
        return resultDuration;
    }
}
