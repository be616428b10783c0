package vchat.common.event;

import vchat.common.entity.matchvideo.MatchInfo;

/**
 * A video-match call ended. Subscribers read the match info as duration() or
 * getUserInfo(), and the valid-match flag as income() or getChargeTotal().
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

    public MatchInfo duration() {
        return matchInfo;
    }

    public MatchInfo getUserInfo() {
        return matchInfo;
    }

    public boolean income() {
        return validMatch;
    }

    public boolean getChargeTotal() {
        return validMatch;
    }
}
