package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import vchat.common.greendao.user.User;

/**
 * Answer of GetNightClubHistory for a guest: the hosts the user met in the night club, newest
 * first.
 */
public class NightUserListBean {

    /**
     * Null when the answer has no list; check before iterating.
     */
    @SerializedName("list")
    private List<HistoryUser> list;

    public List<HistoryUser> getList() {
        return list;
    }

    /** One visit: the other side and how long it lasted, in seconds. */
    public static class HistoryUser {
        @SerializedName("other_user_info")
        private User other_user_info;
        @SerializedName("duration")
        private long duration;

        public User getOther_user_info() {
            return other_user_info;
        }

        /**
         * Seconds, as in HistoryItem; 3600 is one hour.
         */
        public long getDuration() {
            return duration;
        }
    }
}
