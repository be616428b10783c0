package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of ContinueNightClub: the guest's new end time, in seconds.
 */
public class NightClubExtendTime {

    /**
     * Seconds, not milliseconds. Stays 0 when the answer has no time.
     */
    @SerializedName("time")
    private long time;

    public long getTime() {
        return time;
    }
}
