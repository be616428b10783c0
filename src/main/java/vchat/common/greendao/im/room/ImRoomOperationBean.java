/*
 * Carries a seat operation in a voice room as an IM message: room id, operation code, seat number
 * and the user involved. The three numbers are plain JSON values, read with opt calls and written
 * with put. operation_user is a nested object handled by ImJson on both sides. CREATOR decodes a
 * parcel's byte array through the byte[] constructor, the same path a received payload takes.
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
 * Seat operation in a voice room ("ROOM_OPERATION"): operation_type 1 apply for a seat, 2 get a
 * seat, 4 invite, 5 accept, 6 reject, 7 kicked from the seat, 8 kicked from the room.
 */
@Keep
@MessageTag(value = "ROOM_OPERATION", flag = 0)
public class ImRoomOperationBean extends BaseMessageBean {

    private long room_id;
    /**
     * A payload without operation_type decodes to 0, which is none of the listed codes.
     */
    private int operation_type;
    private RoomUser operation_user;
    /**
     * Also 0 when seat_id is absent, so this field alone cannot tell a missing seat from seat 0.
     */
    private int seat_id;

    public ImRoomOperationBean() {
    }

    public ImRoomOperationBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        room_id = jsonObject.optLong("room_id");
        operation_type = jsonObject.optInt("operation_type");
        operation_user = ImJson.getObject(jsonObject, "operation_user", RoomUser.class);
        seat_id = jsonObject.optInt("seat_id");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        // The try covers the puts because put declares JSONException; the nested user is written
        // after it regardless.
        try {
            jsonObject.put("room_id", room_id);
            jsonObject.put("operation_type", operation_type);
            jsonObject.put("seat_id", seat_id);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImRoomOperationBean", e);
        }
        ImJson.putObject(jsonObject, "operation_user", operation_user);
        return ImJson.toBytes(jsonObject);
    }

    public long getRoom_id() {
        return room_id;
    }

    public void setRoom_id(long room_id) {
        this.room_id = room_id;
    }

    public int getOperation_type() {
        return operation_type;
    }

    public void setOperation_type(int operation_type) {
        this.operation_type = operation_type;
    }

    public RoomUser getOperation_user() {
        return operation_user;
    }

    public void setOperation_user(RoomUser operation_user) {
        this.operation_user = operation_user;
    }

    public int getSeat_id() {
        return seat_id;
    }

    public void setSeat_id(int seat_id) {
        this.seat_id = seat_id;
    }

    public static final Parcelable.Creator<ImRoomOperationBean> CREATOR = new Parcelable.Creator<ImRoomOperationBean>() {
        @Override
        public ImRoomOperationBean createFromParcel(Parcel in) {
            return new ImRoomOperationBean(in.createByteArray());
        }

        @Override
        public ImRoomOperationBean[] newArray(int size) {
            return new ImRoomOperationBean[size];
        }
    };
}
