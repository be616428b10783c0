package vchat.common.event;

import vchat.common.entity.matchvideo.MatchInfo;

/**
 * A video-match call ended. Subscribers read the match info as getUserInfo() and the
 * valid-match flag as getChargeTotal().
 */
public class VideoMatchCallEndEvent {
    private MatchInfo matchInfo;
    private boolean validMatch;

    public void setMatchInfo(MatchInfo matchInfo) {
        this.matchInfo = matchInfo;
    }

    public void setValidMatch(boolean validMatch) {
        this.validMatch = validMatch;
    }

    /**
     * Subscribers call these getter names, not the field names, so renaming either getter breaks
     * them.
     */
    public MatchInfo getUserInfo() {
        return matchInfo;
    }

    public boolean getChargeTotal() {
        return validMatch;
    }
}
