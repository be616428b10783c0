package vchat.common.im.bean;

/**
 * The video date row of the conversation list, with the number of video matches to show.
 */
public class VideoDateConversation extends DisplayConversation {

    /**
     * 0 until set; no range is enforced here.
     */
    private int matchTimes;

    public int getMatchTimes() {
        return matchTimes;
    }

    public void setMatchTimes(int matchTimes) {
        this.matchTimes = matchTimes;
    }
}
