package vchat.common.im.bean;

/**
 * The visitors row of the conversation list, with the unread and total visitor counts.
 */
public class VisitorsConversation extends DisplayConversation {

    /**
     * Boxed Long, so both counts are null until set, and unboxing an unset count throws
     * NullPointerException.
     */
    private Long unReadMsgCount;
    private Long totalMsgCount;

    public Long getUnReadMsgCount() {
        return unReadMsgCount;
    }

    public void setUnReadMsgCount(Long unReadMsgCount) {
        this.unReadMsgCount = unReadMsgCount;
    }

    public Long getTotalMsgCount() {
        return totalMsgCount;
    }

    public void setTotalMsgCount(Long totalMsgCount) {
        this.totalMsgCount = totalMsgCount;
    }
}
