package vchat.common.entity.response;

import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * Answer of ApplyJoinNightClub; its body is not read (the admission comes later as an IM message).
 */
public class ApplyJoinRoomBean extends BaseResponse {
}
