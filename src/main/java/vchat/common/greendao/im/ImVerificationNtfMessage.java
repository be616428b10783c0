/*
 * Carries a verification notice as verification_type and content. The byte[] constructor reads
 * both from the JSON payload, and encode() writes them under the same keys. Getters and setters
 * expose the private fields. Parcelling sends encode()'s bytes, and CREATOR rebuilds the bean
 * through the byte[] constructor.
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
 * Verification notice shown as a text row ("VERIFICATION_NTF"). verification_type 1 to 3 means the
 * user's own profile changed and must be refreshed; content is the text shown.
 */
@Keep
@MessageTag(value = "VERIFICATION_NTF", flag = 3)
public class ImVerificationNtfMessage extends BaseMessageBean {

    /**
     * A missing or non-numeric value decodes as 0, which falls outside the 1 to 3 range named
     * above.
     */
    private int verification_type;
    /**
     * This is null when the key is absent or JSON null; encode() then leaves the key out.
     */
    private String content;

    public ImVerificationNtfMessage() {
    }

    public ImVerificationNtfMessage(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        verification_type = jsonObject.optInt("verification_type");
        content = ImJson.getString(jsonObject, "content");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The int is written as a JSON number, which optInt reads back unchanged.
            jsonObject.put("verification_type", verification_type);
            jsonObject.put("content", content);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImVerificationNtfMessage", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public int getVerification_type() {
        return verification_type;
    }

    public void setVerification_type(int verification_type) {
        this.verification_type = verification_type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public static final Parcelable.Creator<ImVerificationNtfMessage> CREATOR = new Parcelable.Creator<ImVerificationNtfMessage>() {
        @Override
        public ImVerificationNtfMessage createFromParcel(Parcel in) {
            // The bytes are those that writeToParcel produced with encode().
            return new ImVerificationNtfMessage(in.createByteArray());
        }

        @Override
        public ImVerificationNtfMessage[] newArray(int size) {
            return new ImVerificationNtfMessage[size];
        }
    };
}
