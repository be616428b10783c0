package vchat.common.entity.matchvideo;

import vchat.common.entity.VideoMatchUser;

/**
 * One random video match, built from the IM MATCH_CALL_* message: the Agora channel and token,
 * the matched peer (with their call price), the scene (0 a user's direct match, possibly with a short video to play
 * first; 1 an MCN match), the coins given and whether it uses the last free match.
 */
public class MatchInfo {

    /**
     * A plain holder filled by setters; every field stays null, 0 or false until set.
     */
    private String channelId;
    /**
     * Issued for channelId. The two come from the same message and belong together.
     */
    private String token;
    /**
     * Also carries the peer's price per video minute (videoChargeNum).
     */
    private VideoMatchUser userBase;
    private int scene;
    private int giveCoin;
    /**
     * For scene 0, where a clip may play first; null when there is none.
     */
    private String videoUrl;
    /** Seconds the short video plays before the match closes. */
    private long playSecond;
    private boolean lastFreeMatch;

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public VideoMatchUser getUserBase() {
        return userBase;
    }

    public void setUserBase(VideoMatchUser userBase) {
        this.userBase = userBase;
    }

    public int getScene() {
        return scene;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    public int getGiveCoin() {
        return giveCoin;
    }

    public void setGiveCoin(int giveCoin) {
        this.giveCoin = giveCoin;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public long getPlaySecond() {
        return playSecond;
    }

    public void setPlaySecond(long playSecond) {
        this.playSecond = playSecond;
    }

    public void setLastFreeMatch(boolean lastFreeMatch) {
        this.lastFreeMatch = lastFreeMatch;
    }
}
