package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;
import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * Answer of GetNotificationInfo: the user's notification settings, so far whether friend requests
 * are accepted automatically (set with SetNotificationInfo auto_friend).
 */
public class NotificationResponse extends BaseResponse {

    /**
     * False when auto_friend is missing, as the primitive keeps its default value.
     */
    @SerializedName("auto_friend")
    private boolean autoFriend;

    public boolean isAutoFriend() {
        return autoFriend;
    }
}
