package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import vchat.common.entity.LiveRoomInfo;

/**
 * Answer of GetLives: a page of the live shows now on, and the cursor (last_id) for the next page.
 */
public class LiveShowListResponse {

    @SerializedName("list")
    private List<LiveRoomInfo> hosts;
    /**
     * 0 when absent.
     */
    @SerializedName("last_id")
    private int lastId;

    public List<LiveRoomInfo> getHosts() {
        // A missing list yields a new empty one each call, so anything added to it is lost.
        return hosts != null ? hosts : new ArrayList<>();
    }

    public int getLastId() {
        return lastId;
    }
}
