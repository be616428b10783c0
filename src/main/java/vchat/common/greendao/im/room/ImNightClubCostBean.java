/*
 * Carries a night-club charge notice as an IM message: the room, the coins charged and the paying
 * user's id, all plain numbers under the keys room_id, x_coin and from_user_id. The byte[]
 * constructor and encode read and write those keys in matching pairs, and CREATOR decodes a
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
 * Night club charge update ("NIGHT_CLUB_COST"): x_coin coins taken from from_user_id.
 */
@Keep
@MessageTag(value = "NIGHT_CLUB_COST", flag = 0)
public class ImNightClubCostBean extends BaseMessageBean {

    private long room_id;
    private int x_coin;
    private long from_user_id;

    public ImNightClubCostBean() {
    }

    public ImNightClubCostBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        room_id = jsonObject.optLong("room_id");
        // Each opt call falls back to 0 when its key is absent, so {"room_id":7,"x_coin":30}
        // decodes with from_user_id 0 rather than failing.
        x_coin = jsonObject.optInt("x_coin");
        from_user_id = jsonObject.optLong("from_user_id");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        // All three puts share one try; if one throws, the ones after it are skipped, and only the
        // logged error shows it.
        try {
            jsonObject.put("room_id", room_id);
            jsonObject.put("x_coin", x_coin);
            jsonObject.put("from_user_id", from_user_id);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImNightClubCostBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public long getRoom_id() {
        return room_id;
    }

    public void setRoom_id(long room_id) {
        this.room_id = room_id;
    }

    public int getX_coin() {
        return x_coin;
    }

    public void setX_coin(int x_coin) {
        this.x_coin = x_coin;
    }

    public long getFrom_user_id() {
        return from_user_id;
    }

    public void setFrom_user_id(long from_user_id) {
        this.from_user_id = from_user_id;
    }

    public static final Parcelable.Creator<ImNightClubCostBean> CREATOR = new Parcelable.Creator<ImNightClubCostBean>() {
        @Override
        public ImNightClubCostBean createFromParcel(Parcel in) {
            return new ImNightClubCostBean(in.createByteArray());
        }

        @Override
        public ImNightClubCostBean[] newArray(int size) {
            return new ImNightClubCostBean[size];
        }
    };
}
