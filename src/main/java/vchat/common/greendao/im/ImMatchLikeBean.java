/*
 * Carries a like greeting as a single "content" string in the JSON payload, under a tag with flag
 * 3, so RongCloud stores it and counts it as unread. The byte constructor reads the key and encode
 * writes it back, and unpacking from a parcel goes through the byte constructor.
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
 * The "like" greeting a user sends from the swipe-match screen ("USER_LIKE"); content is the
 * greeting text.
 */
@Keep
@MessageTag(value = "USER_LIKE", flag = 3)
public class ImMatchLikeBean extends BaseMessageBean {

    public String content;

    public ImMatchLikeBean() {
    }

    public ImMatchLikeBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        content = ImJson.getString(jsonObject, "content");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null content removes the key, so the payload becomes an empty object and the
            // receiver's ImJson.getString decides what content turns into.
            jsonObject.put("content", content);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImMatchLikeBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public static final Parcelable.Creator<ImMatchLikeBean> CREATOR = new Parcelable.Creator<ImMatchLikeBean>() {
        @Override
        public ImMatchLikeBean createFromParcel(Parcel in) {
            return new ImMatchLikeBean(in.createByteArray());
        }

        @Override
        public ImMatchLikeBean[] newArray(int size) {
            return new ImMatchLikeBean[size];
        }
    };
}
