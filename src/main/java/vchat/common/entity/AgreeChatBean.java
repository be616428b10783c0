package vchat.common.entity;

import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * Answer of AgreeChat: the position of the message the chat scrolls to.
 */
public class AgreeChatBean extends BaseResponse {
    /**
     * 0 when the answer lacks the field.
     */
    private int tag_id;

    public int getTag_id() {
        return tag_id;
    }
}
