/*
 * Carries a text message as a JSON object with two keys, content and free_message. The byte[]
 * constructor reads both keys and encode() writes them back. Parcelling routes through the encoded
 * bytes to that same constructor.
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
 * Text chat message ("TEXT"). free_message is 1 when the text was sent as a free message
 * (createTextBean) and 0 for a plain text.
 */
@Keep
@MessageTag(value = "TEXT", flag = 3)
public class ImTextBean extends BaseMessageBean {

    public String content;
    public int free_message;

    public ImTextBean() {
    }

    public ImTextBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        content = ImJson.getString(jsonObject, "content");
        // A missing or non-numeric free_message decodes as 0, the plain-text value.
        free_message = jsonObject.optInt("free_message");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null content removes the key, and getString reads it back as null.
            jsonObject.put("content", content);
            jsonObject.put("free_message", free_message);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImTextBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public static final Parcelable.Creator<ImTextBean> CREATOR = new Parcelable.Creator<ImTextBean>() {
        @Override
        public ImTextBean createFromParcel(Parcel in) {
            return new ImTextBean(in.createByteArray());
        }

        @Override
        public ImTextBean[] newArray(int size) {
            return new ImTextBean[size];
        }
    };
}
