/*
 * Wraps a night-club room action message whose only payload is the room id, encoded as JSON under
 * room_id. The byte[] constructor decodes and encode encodes through that one key. CREATOR reuses
 * the constructor on the parcel's byte array, so parceling and wire decoding share one path.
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
 * Night club room action ("NIGHT_CLUB_ACTION").
 */
@Keep
@MessageTag(value = "NIGHT_CLUB_ACTION", flag = 0)
public class ImNightClubActionBean extends BaseMessageBean {

    private long room_id;

    public ImNightClubActionBean() {
    }

    public ImNightClubActionBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        room_id = jsonObject.optLong("room_id");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // put declares JSONException, hence the try; on an error it is logged, and an empty
            // JSON object is encoded instead of an exception being thrown.
            jsonObject.put("room_id", room_id);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImNightClubActionBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public long getRoom_id() {
        return room_id;
    }

    public void setRoom_id(long room_id) {
        this.room_id = room_id;
    }

    public static final Parcelable.Creator<ImNightClubActionBean> CREATOR = new Parcelable.Creator<ImNightClubActionBean>() {
        @Override
        public ImNightClubActionBean createFromParcel(Parcel in) {
            return new ImNightClubActionBean(in.createByteArray());
        }

        @Override
        public ImNightClubActionBean[] newArray(int size) {
            return new ImNightClubActionBean[size];
        }
    };
}
