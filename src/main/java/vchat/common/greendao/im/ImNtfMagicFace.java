/*
 * Carries the outcome of a magic-face task as a message payload. The byte[] constructor reads
 * task_id, code, message and url from the JSON object that ImJson.parse returns, and encode()
 * writes the same four keys back, so the two key lists must stay in step. Parcelling goes through
 * the base class, which writes encode()'s bytes; CREATOR hands those bytes back to the byte[]
 * constructor.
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
 * Result of a magic-face task ("MAGIC_FACE_NTF"): task_id names the MagicFace request it answers,
 * code 0 is success with the result picture in url, any other code fails with message.
 */
@Keep
@MessageTag(value = "MAGIC_FACE_NTF", flag = 0)
public class ImNtfMagicFace extends BaseMessageBean {

    public long task_id;
    public int code;
    public String message;
    public String url;

    public ImNtfMagicFace() {
    }

    public ImNtfMagicFace(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        // optLong and optInt give 0 for a missing key, so a payload without code decodes as 0, the
        // success value.
        task_id = jsonObject.optLong("task_id");
        code = jsonObject.optInt("code");
        // getString turns an absent key or a JSON null into null rather than the text "null".
        message = ImJson.getString(jsonObject, "message");
        url = ImJson.getString(jsonObject, "url");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("task_id", task_id);
            jsonObject.put("code", code);
            // JSONObject.put with a null value removes the key, so a null message or url is left
            // out and reads back as null.
            jsonObject.put("message", message);
            jsonObject.put("url", url);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImNtfMagicFace", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public static final Parcelable.Creator<ImNtfMagicFace> CREATOR = new Parcelable.Creator<ImNtfMagicFace>() {
        @Override
        public ImNtfMagicFace createFromParcel(Parcel in) {
            // These bytes are the ones BaseMessageBean.writeToParcel wrote from encode().
            return new ImNtfMagicFace(in.createByteArray());
        }

        @Override
        public ImNtfMagicFace[] newArray(int size) {
            return new ImNtfMagicFace[size];
        }
    };
}
