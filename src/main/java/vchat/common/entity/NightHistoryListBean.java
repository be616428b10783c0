package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import vchat.common.greendao.user.User;

/**
 * Answer of GetNightClubHistory for a host: the guests of the host's rooms, newest first, with
 * what each visit earned.
 */
public class NightHistoryListBean {

    /**
     * Null when the answer has no list; check before iterating.
     */
    @SerializedName("list")
    private List<HistoryItem> list;

    public List<HistoryItem> getList() {
        return list;
    }

    /** One guest's visit: the guest, its length in seconds, the coins earned, when it ended. */
    public static class HistoryItem {
        @SerializedName("other_user_info")
        private User other_user_info;
        @SerializedName("duration")
        private long duration;
        @SerializedName("x_coin")
        private long x_coin;
        /** Epoch seconds. */
        @SerializedName("create_time")
        private long create_time;

        public User getOther_user_info() {
            return other_user_info;
        }

        /**
         * Seconds; for example, 90 is one and a half minutes.
         */
        public long getDuration() {
            return duration;
        }

        public long getX_coin() {
            return x_coin;
        }

        /**
         * Multiply by 1000 for Java time: 1700 seconds becomes 1,700,000 ms.
         */
        public long getCreate_time() {
            return create_time;
        }
    }
}
