/*
 * Carries a dice throw in a voice room: the result, the room_id and the user who threw. The
 * primitive fields are read with optInt and optLong and written with put. from_user is a nested
 * object that goes through Gson via ImJson.getObject and putObject. Getters and setters expose all
 * three fields. Parcelling sends encode()'s bytes, and CREATOR rebuilds the bean through the
 * byte[] constructor.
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
 * Dice thrown in a voice room ("ROOM_DICE"); result is the face thrown.
 */
@Keep
@MessageTag(value = "ROOM_DICE", flag = 0)
public class ImDiceGameBean extends BaseMessageBean {

    private int result;
    private long room_id;
    /**
     * This is null when the key is missing, null or unreadable; encode() then omits it.
     */
    private RoomUser from_user;

    public ImDiceGameBean() {
    }

    public ImDiceGameBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        // A missing result or room_id decodes as 0.
        result = jsonObject.optInt("result");
        room_id = jsonObject.optLong("room_id");
        // Gson matches RoomUser's field names against the nested keys.
        from_user = ImJson.getObject(jsonObject, "from_user", RoomUser.class);
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("result", result);
            jsonObject.put("room_id", room_id);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImDiceGameBean", e);
        }
        // putObject catches its own JSONException and skips a null user, so it needs no try block
        // of its own.
        ImJson.putObject(jsonObject, "from_user", from_user);
        return ImJson.toBytes(jsonObject);
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public long getRoom_id() {
        return room_id;
    }

    public void setRoom_id(long room_id) {
        this.room_id = room_id;
    }

    public RoomUser getFrom_user() {
        return from_user;
    }

    public void setFrom_user(RoomUser from_user) {
        this.from_user = from_user;
    }

    public static final Parcelable.Creator<ImDiceGameBean> CREATOR = new Parcelable.Creator<ImDiceGameBean>() {
        @Override
        public ImDiceGameBean createFromParcel(Parcel in) {
            return new ImDiceGameBean(in.createByteArray());
        }

        @Override
        public ImDiceGameBean[] newArray(int size) {
            return new ImDiceGameBean[size];
        }
    };
}
