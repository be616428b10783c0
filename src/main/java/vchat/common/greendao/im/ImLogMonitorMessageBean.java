/*
 * Carries one log record as a four-key JSON message under a tag with flag 0, so RongCloud neither
 * stores nor counts it where it arrives. The byte constructor reads the tag, nickname and value
 * strings and the numeric uid, and encode writes them under the same key names. The private fields
 * are reached through getters and setters that do no checking.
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
 * Log line sent to a monitoring account ("LOG_MONITOR"): the user's id and nickname, the log tag
 * and the logged value.
 */
@Keep
@MessageTag(value = "LOG_MONITOR", flag = 0)
public class ImLogMonitorMessageBean extends BaseMessageBean {

    private String tag;
    private String nickname;
    private long uid;
    private String value;

    public ImLogMonitorMessageBean() {
    }

    public ImLogMonitorMessageBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        tag = ImJson.getString(jsonObject, "tag");
        nickname = ImJson.getString(jsonObject, "nickname");
        // A missing or non-numeric uid reads as 0 through optLong.
        uid = jsonObject.optLong("uid");
        value = ImJson.getString(jsonObject, "value");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tag", tag);
            // A null tag, nickname or value removes its key rather than writing a JSON null.
            jsonObject.put("nickname", nickname);
            jsonObject.put("uid", uid);
            jsonObject.put("value", value);
        } catch (JSONException e) {
            // The record still goes out with the keys put before the failure.
            Log.e("JSONException", "encode ImLogMonitorMessageBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static final Parcelable.Creator<ImLogMonitorMessageBean> CREATOR = new Parcelable.Creator<ImLogMonitorMessageBean>() {
        @Override
        public ImLogMonitorMessageBean createFromParcel(Parcel in) {
            // Rebuilding from a parcel goes through the same JSON decoding as a received message.
            return new ImLogMonitorMessageBean(in.createByteArray());
        }

        @Override
        public ImLogMonitorMessageBean[] newArray(int size) {
            return new ImLogMonitorMessageBean[size];
        }
    };
}
