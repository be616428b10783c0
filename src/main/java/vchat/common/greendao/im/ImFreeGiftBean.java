/*
 * Carries a free gift's picture URL and effect-animation URL as a two-key JSON payload. The tag
 * has flag 0, so RongCloud neither stores nor counts it. The byte constructor and encode use the
 * same keys, "image" and "effectUrl", and unpacking from a parcel reuses the byte constructor.
 */
package vchat.common.greendao.im;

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
 * A free gift sent in a chat ("FREE_GIFT"): the gift picture and its effect animation. It is not
 * stored; the receiver gets it as a FreeGiftEvent.
 */
@Keep
@MessageTag(value = "FREE_GIFT", flag = 0)
public class ImFreeGiftBean extends BaseMessageBean {

    public String image;
    public String effectUrl;

    public ImFreeGiftBean() {
    }

    public ImFreeGiftBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        image = ImJson.getString(jsonObject, "image");
        effectUrl = ImJson.getString(jsonObject, "effectUrl");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("image", image);
            // A null effectUrl removes the key instead of writing a JSON null, so the decoded
            // value then depends on how ImJson.getString treats a missing key.
            jsonObject.put("effectUrl", effectUrl);
        } catch (JSONException e) {
            // On failure the gift is still sent with the keys put before the error.
            Log.e("JSONException", "encode ImFreeGiftBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public static final Parcelable.Creator<ImFreeGiftBean> CREATOR = new Parcelable.Creator<ImFreeGiftBean>() {
        @Override
        public ImFreeGiftBean createFromParcel(Parcel in) {
            return new ImFreeGiftBean(in.createByteArray());
        }

        @Override
        public ImFreeGiftBean[] newArray(int size) {
            return new ImFreeGiftBean[size];
        }
    };
}
