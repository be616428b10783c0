package vchat.common.entity.response;

import com.innotech.deercommon.bean.base.BaseResponse;

import vchat.common.greendao.user.UserBase;

/**
 * Answer of addFriendAccept: expired when the request can no longer be accepted; otherwise the
 * new friend.
 */
public class AcceptFriendResponse extends BaseResponse {

    public boolean expired;
    /**
     * The new friend; read it only when expired is false.
     */
    public UserBase user;
}
