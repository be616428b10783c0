/*
 * Wraps a wheel-game action in a voice room whose only payload is the room id, sent as JSON under
 * room_id. The byte[] constructor and encode read and write that one key, and CREATOR decodes a
 * parcel's byte array through the same constructor.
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
 * Wheel game action in a voice room ("WHEEL_GAME_ACTION").
 */
@Keep
@MessageTag(value = "WHEEL_GAME_ACTION", flag = 0)
public class ImWheelGameActionBean extends BaseMessageBean {

    private long room_id;

    public ImWheelGameActionBean() {
    }

    public ImWheelGameActionBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        // optLong falls back to 0, so a payload without room_id decodes to room 0.
        room_id = jsonObject.optLong("room_id");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The try is needed because put declares JSONException; on failure the error is
            // logged, and an empty JSON object is encoded.
            jsonObject.put("room_id", room_id);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImWheelGameActionBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public long getRoom_id() {
        return room_id;
    }

    public void setRoom_id(long room_id) {
        this.room_id = room_id;
    }

    public static final Parcelable.Creator<ImWheelGameActionBean> CREATOR = new Parcelable.Creator<ImWheelGameActionBean>() {
        @Override
        public ImWheelGameActionBean createFromParcel(Parcel in) {
            return new ImWheelGameActionBean(in.createByteArray());
        }

        @Override
        public ImWheelGameActionBean[] newArray(int size) {
            return new ImWheelGameActionBean[size];
        }
    };
}
