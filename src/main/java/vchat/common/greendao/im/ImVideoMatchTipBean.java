/*
 * Holds the text of a tip shown after a video match under the single JSON key "data". The byte[]
 * constructor reads it with ImJson.getString and encode() writes it back. Parcelling goes through
 * those same encoded bytes.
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
 * Tip left in a private chat after a video match ("VIDEO_MATCH_TIP"), shown with a "continue video
 * call" button; data is the tip text.
 */
@Keep
@MessageTag(value = "VIDEO_MATCH_TIP", flag = 3)
public class ImVideoMatchTipBean extends BaseMessageBean {

    public String data;

    public ImVideoMatchTipBean() {
    }

    public ImVideoMatchTipBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        // A missing or JSON-null "data" leaves the field null, not the text "null".
        this.data = ImJson.getString(jsonObject, "data");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null data removes the key, so it decodes back to null.
            jsonObject.put("data", data);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImVideoMatchTipBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public static final Parcelable.Creator<ImVideoMatchTipBean> CREATOR = new Parcelable.Creator<ImVideoMatchTipBean>() {
        @Override
        public ImVideoMatchTipBean createFromParcel(Parcel in) {
            return new ImVideoMatchTipBean(in.createByteArray());
        }

        @Override
        public ImVideoMatchTipBean[] newArray(int size) {
            return new ImVideoMatchTipBean[size];
        }
    };
}
