package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import vchat.common.greendao.user.User;

/**
 * Answer of getPayUserList: a page of the users who spent diamonds on the current user, latest
 * payment first; the last row's pay time is the cursor of the next page.
 */
public class PayListResponse {

    @SerializedName("list")
    private List<Payer> list;
    /**
     * Sent as a number; only 1 means another page follows, any other value ends paging.
     */
    @SerializedName("has_next")
    private int has_next;

    /**
     * Null when the answer carries no list.
     */
    public List<Payer> getList() {
        return list;
    }

    public boolean hasNext() {
        return has_next == 1;
    }

    /** One paying user: the diamonds spent in all and when they last paid (seconds). */
    public static class Payer {
        @SerializedName("user")
        private User user;
        @SerializedName("diamond")
        private long diamond;
        /**
         * Seconds; pass the last row's value back as the cursor of the next page.
         */
        @SerializedName("last_pay_time")
        private long last_pay_time;

        public User getUser() {
            return user;
        }

        public long getDiamond() {
            return diamond;
        }

        public long getLast_pay_time() {
            return last_pay_time;
        }
    }
}
