/*
 * Carries a gift sent in a voice room as an IM message. The room id and count are plain JSON
 * numbers, and the gift (RoomGift) and both users (RoomUser) are nested objects under gift_info,
 * from_user and to_user. The byte[] constructor reads every key that encode writes, the numbers
 * through opt calls and the nested objects through ImJson. CREATOR decodes a parcel's byte array
 * through that constructor, so parceled and received gifts decode alike.
 */
package vchat.common.greendao.im.room;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import io.rong.imlib.MessageTag;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.entity.RoomGift;
import vchat.common.entity.RoomUser;
import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.im.base.ImJson;

/**
 * Gift sent in a voice room ("ROOM_GIFT"): num times gift_info from from_user to to_user.
 */
@Keep
@MessageTag(value = "ROOM_GIFT", flag = 0)
public class ImRoomGiftBean extends BaseMessageBean {

    private long room_id;
    private RoomGift gift_info;
    private RoomUser from_user;
    private RoomUser to_user;
    private int num;

    public ImRoomGiftBean() {
    }

    public ImRoomGiftBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        room_id = jsonObject.optLong("room_id");
        gift_info = ImJson.getObject(jsonObject, "gift_info", RoomGift.class);
        from_user = ImJson.getObject(jsonObject, "from_user", RoomUser.class);
        to_user = ImJson.getObject(jsonObject, "to_user", RoomUser.class);
        // optInt returns 0 for an absent or non-numeric num, so {"room_id":3,"num":"5"} decodes
        // with num 5, while a payload without num gives 0.
        num = jsonObject.optInt("num");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room_id", room_id);
            // Both numbers share the try; a failure on room_id skips num as well, and the nested
            // objects below are still written.
            jsonObject.put("num", num);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImRoomGiftBean", e);
        }
        ImJson.putObject(jsonObject, "gift_info", gift_info);
        ImJson.putObject(jsonObject, "from_user", from_user);
        ImJson.putObject(jsonObject, "to_user", to_user);
        return ImJson.toBytes(jsonObject);
    }

    public long getRoom_id() {
        return room_id;
    }

    public void setRoom_id(long room_id) {
        this.room_id = room_id;
    }

    public RoomGift getGift_info() {
        return gift_info;
    }

    public void setGift_info(RoomGift gift_info) {
        this.gift_info = gift_info;
    }

    public RoomUser getFrom_user() {
        return from_user;
    }

    public void setFrom_user(RoomUser from_user) {
        this.from_user = from_user;
    }

    public RoomUser getTo_user() {
        return to_user;
    }

    public void setTo_user(RoomUser to_user) {
        this.to_user = to_user;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public static final Parcelable.Creator<ImRoomGiftBean> CREATOR = new Parcelable.Creator<ImRoomGiftBean>() {
        @Override
        public ImRoomGiftBean createFromParcel(Parcel in) {
            return new ImRoomGiftBean(in.createByteArray());
        }

        @Override
        public ImRoomGiftBean[] newArray(int size) {
            return new ImRoomGiftBean[size];
        }
    };
}
