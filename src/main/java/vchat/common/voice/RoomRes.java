package vchat.common.voice;

import com.google.gson.annotations.SerializedName;
import com.kevin.core.http.net.IOriginal;

/**
 * Whole answer of the room endpoints (CreateVoiceRoom, EnterVoiceRoom, GetRoomInfo,
 * GetCurrentRoom): the room in "data".
 */
public class RoomRes implements IOriginal {

    @SerializedName("data")
    private ResRoomInfo data;

    /**
     * Null when the answer carries no "data".
     */
    public ResRoomInfo getData() {
        return data;
    }
}
