package vchat.common.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.innotech.deercommon.bean.base.BaseResponse;
import com.kevin.core.app.KlCore;

import java.util.List;

import vchat.common.R;
import vchat.common.greendao.user.User;

/**
 * Answer of GetVideoMatchRecord: the users the logged-in user was matched with, latest first.
 */
public class UserListBean extends BaseResponse {

    /**
     * Null when the answer carries no list; getList returns it as is.
     */
    public List<MatchUser> list;

    public List<MatchUser> getList() {
        return list;
    }

    /**
     * One past video match: the peer's profile, when the match was hung up (seconds) and how long
     * it lasted (seconds).
     */
    public static class MatchUser extends User {

        public long hangup_time;
        @SerializedName("duration")
        private long duration;

        public long getDuration() {
            return duration;
        }

        /** The peer's signature, or the default line when they wrote none. */
        public String getSignOrDefault() {
            // A null or empty sign falls back to the default_sign resource, read through KlCore's
            // context.
            String sign = getSign();
            return TextUtils.isEmpty(sign) ? KlCore.getContext().getString(R.string.default_sign) : sign;
        }
    }
}
