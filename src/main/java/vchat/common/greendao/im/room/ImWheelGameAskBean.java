/*
 * Carries a wheel-game question in a voice room as an IM message: the room id as a plain JSON
 * number and the asking user as a nested object. The byte[] constructor reads room_id with optLong
 * and user through ImJson, and encode writes the same two keys. CREATOR decodes a parcel's byte
 * array through that constructor.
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
 * Wheel game question in a voice room ("WHEEL_GAME_ASK").
 */
@Keep
@MessageTag(value = "WHEEL_GAME_ASK", flag = 0)
public class ImWheelGameAskBean extends BaseMessageBean {

    private long room_id;
    /** The user asking for the game. */
    private RoomUser user;

    public ImWheelGameAskBean() {
    }

    public ImWheelGameAskBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        // A payload lacking room_id decodes to 0 instead of failing here.
        room_id = jsonObject.optLong("room_id");
        user = ImJson.getObject(jsonObject, "user", RoomUser.class);
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room_id", room_id);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImWheelGameAskBean", e);
        }
        // The user is written after the try, so it is included even if putting room_id failed.
        ImJson.putObject(jsonObject, "user", user);
        return ImJson.toBytes(jsonObject);
    }

    public long getRoom_id() {
        return room_id;
    }

    public void setRoom_id(long room_id) {
        this.room_id = room_id;
    }

    public RoomUser getUser() {
        return user;
    }

    public void setUser(RoomUser user) {
        this.user = user;
    }

    public static final Parcelable.Creator<ImWheelGameAskBean> CREATOR = new Parcelable.Creator<ImWheelGameAskBean>() {
        @Override
        public ImWheelGameAskBean createFromParcel(Parcel in) {
            return new ImWheelGameAskBean(in.createByteArray());
        }

        @Override
        public ImWheelGameAskBean[] newArray(int size) {
            return new ImWheelGameAskBean[size];
        }
    };
}
