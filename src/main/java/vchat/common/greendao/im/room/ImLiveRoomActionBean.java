/*
 * Wraps a live-show room action whose whole payload is the room id, sent as a JSON object with the
 * single key room_id. The byte[] constructor and encode are inverses over that key, and CREATOR
 * rebuilds an instance by handing the parcel's byte array to the constructor.
 */
package vchat.common.greendao.im.room;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import io.rong.imlib.MessageTag;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.im.base.ImJson;

/**
 * Live show room action ("LIVE_ROOM_ACTION").
 */
@Keep
@MessageTag(value = "LIVE_ROOM_ACTION", flag = 0)
public class ImLiveRoomActionBean extends BaseMessageBean {

    private long room_id;

    public ImLiveRoomActionBean() {
    }

    public ImLiveRoomActionBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        // optLong yields 0 when room_id is missing or not numeric, so such a payload decodes to
        // room 0 instead of failing at this line.
        room_id = jsonObject.optLong("room_id");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room_id", room_id);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImLiveRoomActionBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public long getRoom_id() {
        return room_id;
    }

    public void setRoom_id(long room_id) {
        this.room_id = room_id;
    }

    public static final Parcelable.Creator<ImLiveRoomActionBean> CREATOR = new Parcelable.Creator<ImLiveRoomActionBean>() {
        @Override
        public ImLiveRoomActionBean createFromParcel(Parcel in) {
            return new ImLiveRoomActionBean(in.createByteArray());
        }

        @Override
        public ImLiveRoomActionBean[] newArray(int size) {
            return new ImLiveRoomActionBean[size];
        }
    };
}
