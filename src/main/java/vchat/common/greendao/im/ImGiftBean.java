/*
 * Carries a gift message that RongCloud stores and counts (flag 3), adding gift fields on top of
 * the media fields of BaseMediaMessageBean. Decoding reads the shared media fields first, then the
 * gift keys, and fills uri from the media URL if it is still null. Encoding writes the media
 * fields and then the gift keys into one flat JSON object, so a gift key must not reuse the name
 * of a media key.
 */
package vchat.common.greendao.im;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import io.rong.imlib.MessageTag;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.greendao.im.base.BaseMediaMessageBean;
import vchat.common.greendao.im.base.ImJson;

/**
 * Gift message ("GIFT"). uri is the gift picture; price is in diamonds; isEffect is 1 when
 * effectUrl holds a full-screen effect to play. from_type and from_room_id say which room the gift
 * was sent from, 0 for a private chat.
 */
@Keep
@MessageTag(value = "GIFT", flag = 3)
public class ImGiftBean extends BaseMediaMessageBean {

    public int giftId;
    public String giftName;
    public int price;
    public int isEffect;
    public String effectUrl;
    public int from_type;
    public int from_room_id;

    public ImGiftBean() {
    }

    public ImGiftBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        readMediaFields(jsonObject);
        giftId = jsonObject.optInt("giftId");
        giftName = ImJson.getString(jsonObject, "giftName");
        price = jsonObject.optInt("price");
        // A missing isEffect reads as 0, which is not 1, so no full-screen effect is played.
        isEffect = jsonObject.optInt("isEffect");
        effectUrl = ImJson.getString(jsonObject, "effectUrl");
        from_type = jsonObject.optInt("from_type");
        from_room_id = jsonObject.optInt("from_room_id");
        // This check runs last, so any uri set while reading is kept; a gift received without one
        // shows its media URL as the picture.
        if (uri == null)
            uri = getMediaUrl();
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The media keys go in first, so a later gift key with the same name would overwrite
            // one of them.
            putMediaFields(jsonObject);
            jsonObject.put("giftId", giftId);
            jsonObject.put("giftName", giftName);
            jsonObject.put("price", price);
            jsonObject.put("isEffect", isEffect);
            jsonObject.put("effectUrl", effectUrl);
            jsonObject.put("from_type", from_type);
            jsonObject.put("from_room_id", from_room_id);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImGiftBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public static final Parcelable.Creator<ImGiftBean> CREATOR = new Parcelable.Creator<ImGiftBean>() {
        @Override
        public ImGiftBean createFromParcel(Parcel in) {
            return new ImGiftBean(in.createByteArray());
        }

        @Override
        public ImGiftBean[] newArray(int size) {
            return new ImGiftBean[size];
        }
    };
}
