/*
 * Carries a gift sent in a night-club room as an IM message: the room id plus three nested
 * objects, the gift as GiftBean and the sending and receiving users as RoomUser. Only room_id is a
 * plain JSON value. The nested objects go through ImJson on both decode and encode, under the keys
 * gift_info, from_user and to_user. Unlike the voice-room gift message, there is no count field.
 * CREATOR decodes a parcel's byte array through the byte[] constructor.
 */
package vchat.common.greendao.im.room;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import io.rong.imlib.MessageTag;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.entity.GiftBean;
import vchat.common.entity.RoomUser;
import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.im.base.ImJson;

/**
 * Gift sent in a night club room ("NIGHT_CLUB_GIFT").
 */
@Keep
@MessageTag(value = "NIGHT_CLUB_GIFT", flag = 0)
public class ImNightClubGiftBean extends BaseMessageBean {

    private long room_id;
    /**
     * Typed GiftBean, not the RoomGift used by the voice-room gift message, so the two gift
     * messages cannot be swapped when decoding.
     */
    private GiftBean gift_info;
    private RoomUser from_user;
    private RoomUser to_user;

    public ImNightClubGiftBean() {
    }

    public ImNightClubGiftBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        room_id = jsonObject.optLong("room_id");
        gift_info = ImJson.getObject(jsonObject, "gift_info", GiftBean.class);
        from_user = ImJson.getObject(jsonObject, "from_user", RoomUser.class);
        to_user = ImJson.getObject(jsonObject, "to_user", RoomUser.class);
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Only room_id needs the try, since put declares JSONException; the three nested
            // objects are added after it whether or not that put failed.
            jsonObject.put("room_id", room_id);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImNightClubGiftBean", e);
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

    public GiftBean getGift_info() {
        return gift_info;
    }

    public void setGift_info(GiftBean gift_info) {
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

    public static final Parcelable.Creator<ImNightClubGiftBean> CREATOR = new Parcelable.Creator<ImNightClubGiftBean>() {
        @Override
        public ImNightClubGiftBean createFromParcel(Parcel in) {
            return new ImNightClubGiftBean(in.createByteArray());
        }

        @Override
        public ImNightClubGiftBean[] newArray(int size) {
            return new ImNightClubGiftBean[size];
        }
    };
}
