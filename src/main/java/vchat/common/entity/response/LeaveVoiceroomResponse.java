package vchat.common.entity.response;

import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * Answer of LeaveVoiceRoom / CloseVoiceRoom; its body is not read.
 */
public class LeaveVoiceroomResponse extends BaseResponse {
}
