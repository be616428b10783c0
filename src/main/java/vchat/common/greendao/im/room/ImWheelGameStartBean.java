/*
 * Wraps a wheel-game start notice in a voice room whose only payload is the room id, carried as
 * JSON under room_id. The byte[] constructor and encode are inverses over that key. CREATOR
 * decodes a parcel's byte array through the same constructor, so parceling and wire decoding share
 * one path.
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
 * Wheel game start in a voice room ("WHEEL_GAME_START").
 */
@Keep
@MessageTag(value = "WHEEL_GAME_START", flag = 0)
public class ImWheelGameStartBean extends BaseMessageBean {

    private long room_id;

    public ImWheelGameStartBean() {
    }

    public ImWheelGameStartBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        // optLong returns 0 for an absent or non-numeric room_id, so such a payload decodes to
        // room 0.
        room_id = jsonObject.optLong("room_id");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // put declares JSONException, hence the try; a failure is logged, and an empty object
            // is encoded.
            jsonObject.put("room_id", room_id);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImWheelGameStartBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public long getRoom_id() {
        return room_id;
    }

    public void setRoom_id(long room_id) {
        this.room_id = room_id;
    }

    public static final Parcelable.Creator<ImWheelGameStartBean> CREATOR = new Parcelable.Creator<ImWheelGameStartBean>() {
        @Override
        public ImWheelGameStartBean createFromParcel(Parcel in) {
            return new ImWheelGameStartBean(in.createByteArray());
        }

        @Override
        public ImWheelGameStartBean[] newArray(int size) {
            return new ImWheelGameStartBean[size];
        }
    };
}
