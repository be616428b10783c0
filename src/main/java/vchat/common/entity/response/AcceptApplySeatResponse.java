package vchat.common.entity.response;

import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * Answer of ApplySet (moving a user onto a seat); its body is not read.
 */
public class AcceptApplySeatResponse extends BaseResponse {
}
