package vchat.common.greendao.im;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import io.rong.imlib.MessageTag;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.greendao.im.base.BaseVoiceMessageBean;
import vchat.common.greendao.im.base.ImJson;

/**
 * Voice message ("VOICE"). The recorded file is both uri and the local path, so a new voice
 * message is sent as media (uploaded); duration is in whole seconds.
 */
@Keep
@MessageTag(value = "VOICE", flag = 3)
public class ImVoiceBean extends BaseVoiceMessageBean {

    public ImVoiceBean() {
    }

    public ImVoiceBean(String voicePath, int duration, String extra) {
        this.uri = Uri.parse(voicePath);
        setLocalPath(Uri.parse("file://" + voicePath));
        this.duration = duration;
        this.extra = extra;
    }

    public ImVoiceBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        readMediaFields(jsonObject);
        // A missing duration decodes as 0 seconds.
        duration = jsonObject.optInt("duration");
        extra = ImJson.getString(jsonObject, "extra");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // putMediaFields leaves out unset fields, and readMediaFields skips absent ones, so
            // those fields stay null after a round trip.
            putMediaFields(jsonObject);
            jsonObject.put("duration", duration);
            // A null extra removes the key and reads back as null.
            jsonObject.put("extra", extra);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImVoiceBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public static final Parcelable.Creator<ImVoiceBean> CREATOR = new Parcelable.Creator<ImVoiceBean>() {
        @Override
        public ImVoiceBean createFromParcel(Parcel in) {
            return new ImVoiceBean(in.createByteArray());
        }

        @Override
        public ImVoiceBean[] newArray(int size) {
            return new ImVoiceBean[size];
        }
    };
}
