/*
 * Carries one rock-paper-scissors hand played in a voice room as an IM message, and converts it to
 * and from a JSON byte payload. The byte[] constructor reads the keys result, room_id and
 * from_user, and encode writes those same keys. If a key is renamed on one side it must change on
 * the other too, or the value decodes as its default. CREATOR rebuilds an instance by passing the
 * parcel's byte array through that same constructor.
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
 * Rock-paper-scissors hand shown in a voice room ("ROOM_FINGER_GUESSING"); result is the hand.
 */
@Keep
@MessageTag(value = "ROOM_FINGER_GUESSING", flag = 0)
public class ImFingerGuessingGameBean extends BaseMessageBean {

    private int result;
    private long room_id;
    private RoomUser from_user;

    public ImFingerGuessingGameBean() {
    }

    public ImFingerGuessingGameBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        // optInt gives 0 when result is absent or not numeric, so a missing hand reads as 0, while
        // a numeric string such as "2" is coerced to 2.
        result = jsonObject.optInt("result");
        room_id = jsonObject.optLong("room_id");
        from_user = ImJson.getObject(jsonObject, "from_user", RoomUser.class);
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        // The try exists because put declares JSONException; a failure is only logged, and encode
        // still returns bytes without the keys that were skipped.
        try {
            jsonObject.put("result", result);
            jsonObject.put("room_id", room_id);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImFingerGuessingGameBean", e);
        }
        // from_user is written through ImJson outside the try, so it is still added if a put above
        // failed.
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

    public static final Parcelable.Creator<ImFingerGuessingGameBean> CREATOR = new Parcelable.Creator<ImFingerGuessingGameBean>() {
        @Override
        public ImFingerGuessingGameBean createFromParcel(Parcel in) {
            return new ImFingerGuessingGameBean(in.createByteArray());
        }

        @Override
        public ImFingerGuessingGameBean[] newArray(int size) {
            return new ImFingerGuessingGameBean[size];
        }
    };
}
