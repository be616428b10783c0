/*
 * Wraps a voice-room ranking notice whose only payload is the room id, carried as JSON under
 * room_id. The byte[] constructor reads that key with optLong, and encode writes it back. CREATOR
 * decodes a parcel's byte array through the same constructor.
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
 * Voice room ranking notice ("ROOM_RANK_NTF").
 */
@Keep
@MessageTag(value = "ROOM_RANK_NTF", flag = 0)
public class ImRoomRankNtfBean extends BaseMessageBean {

    private long room_id;

    public ImRoomRankNtfBean() {
    }

    public ImRoomRankNtfBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        // A missing or non-numeric room_id decodes to 0 rather than failing here, so callers see 0
        // for a payload without it.
        room_id = jsonObject.optLong("room_id");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room_id", room_id);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImRoomRankNtfBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public long getRoom_id() {
        return room_id;
    }

    public void setRoom_id(long room_id) {
        this.room_id = room_id;
    }

    public static final Parcelable.Creator<ImRoomRankNtfBean> CREATOR = new Parcelable.Creator<ImRoomRankNtfBean>() {
        @Override
        public ImRoomRankNtfBean createFromParcel(Parcel in) {
            return new ImRoomRankNtfBean(in.createByteArray());
        }

        @Override
        public ImRoomRankNtfBean[] newArray(int size) {
            return new ImRoomRankNtfBean[size];
        }
    };
}
