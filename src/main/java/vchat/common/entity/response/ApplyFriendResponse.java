package vchat.common.entity.response;

import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * Answer of addFriend and AddFriendPreview: weight is the relation the server now holds between
 * the logged-in user and the other user (1 means friends, e.g. when the other side had already
 * asked or accepts automatically).
 */
public class ApplyFriendResponse extends BaseResponse {

    /**
     * Read from the key weight; 0 when absent, which does not mean friends.
     */
    public int weight;
}
