package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A host's live room as GetLive and GetLives describe it: the room, what a minute inside costs and
 * where its video streams. A room id of 0 means the host is not live.
 */
public class LiveRoomInfo {

    @SerializedName("room_id")
    private long roomId;
    /** Diamonds per minute to watch. */
    private int price;
    @SerializedName("video_stream_url")
    private String videoStreamUrl;
    /** The host. */
    public RecommendUser creator;
    /** 1 while the host is busy and cannot take a viewer. */
    @SerializedName("is_busy")
    private int isBusy;

    /**
     * 0 means the host is not live; test it before using the stream url or price.
     */
    public long getRoomId() {
        return roomId;
    }

    public int getPrice() {
        return price;
    }

    public String getVideoStreamUrl() {
        return videoStreamUrl;
    }

    public int getIsBusy() {
        return isBusy;
    }

    /**
     * Changes only this object, so a busy state learned after loading can be kept on it.
     */
    public void setIsBusy(int isBusy) {
        this.isBusy = isBusy;
    }
}
