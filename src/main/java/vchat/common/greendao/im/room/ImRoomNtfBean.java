/*
 * Carries a voice-room notice as an IM message: the room, one of the action codes listed above,
 * the acting user, a seat number and a free-form extra string. The numbers and extra are plain
 * JSON values, while action_user is a nested object read and written through ImJson. The byte[]
 * constructor and encode use the same keys, and CREATOR decodes a parcel's byte array through the
 * constructor.
 */
package vchat.common.greendao.im.room;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import io.rong.imlib.MessageTag;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.entity.RoomUser;
import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.im.base.ImJson;

/**
 * Voice room notice ("ROOM_NTF"). action_type 1 to 16 (seat taken / left / closed / opened, mic
 * closed / opened, announcement, user joined / left, balance, closing soon, host offline, room
 * closed, game shown, game gift, treasure end); extra is a JSON string with the action's details.
 */
@Keep
@MessageTag(value = "ROOM_NTF", flag = 0)
public class ImRoomNtfBean extends BaseMessageBean {

    private long room_id;
    /**
     * Decoded with optInt, so a payload missing action_type yields 0, which lies outside the 1 to
     * 16 range.
     */
    private int action_type;
    private RoomUser action_user;
    private int seat_id;
    /**
     * Stays a raw string here; nothing in this class parses it, so readers must decode it
     * according to action_type.
     */
    private String extra;

    public ImRoomNtfBean() {
    }

    public ImRoomNtfBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        room_id = jsonObject.optLong("room_id");
        action_type = jsonObject.optInt("action_type");
        action_user = ImJson.getObject(jsonObject, "action_user", RoomUser.class);
        seat_id = jsonObject.optInt("seat_id");
        extra = ImJson.getString(jsonObject, "extra");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room_id", room_id);
            jsonObject.put("action_type", action_type);
            jsonObject.put("seat_id", seat_id);
            // A null extra makes put drop the key, so the payload omits extra instead of carrying
            // JSON null.
            jsonObject.put("extra", extra);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImRoomNtfBean", e);
        }
        // action_user is added after the try, so a failed put above does not keep it out.
        ImJson.putObject(jsonObject, "action_user", action_user);
        return ImJson.toBytes(jsonObject);
    }

    public long getRoom_id() {
        return room_id;
    }

    public void setRoom_id(long room_id) {
        this.room_id = room_id;
    }

    public int getAction_type() {
        return action_type;
    }

    public void setAction_type(int action_type) {
        this.action_type = action_type;
    }

    public RoomUser getAction_user() {
        return action_user;
    }

    public void setAction_user(RoomUser action_user) {
        this.action_user = action_user;
    }

    public int getSeat_id() {
        return seat_id;
    }

    public void setSeat_id(int seat_id) {
        this.seat_id = seat_id;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public static final Parcelable.Creator<ImRoomNtfBean> CREATOR = new Parcelable.Creator<ImRoomNtfBean>() {
        @Override
        public ImRoomNtfBean createFromParcel(Parcel in) {
            return new ImRoomNtfBean(in.createByteArray());
        }

        @Override
        public ImRoomNtfBean[] newArray(int size) {
            return new ImRoomNtfBean[size];
        }
    };
}
