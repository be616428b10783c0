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
 * Video message ("VIDEO"). uri is the cover picture, the local path / media URL the video itself;
 * size is the file length in bytes and duration is in whole seconds (at least 1). progressInt is
 * the upload progress and stays local.
 */
@Keep
@MessageTag(value = "VIDEO", flag = 3)
public class ImVideoBean extends BaseMediaMessageBean {

    public long size;
    public int duration;

    /**
     * Never encoded, so it reads 0 again after any encode, decode or parcel round trip.
     */
    public int progressInt;

    public ImVideoBean() {
    }

    public ImVideoBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        // The base class reads uri, localPath, remoteUrl and name; the keys below must not reuse
        // those names.
        readMediaFields(jsonObject);
        // Missing size or duration read as 0, so a decoded duration can be below the 1-second
        // minimum.
        size = jsonObject.optLong("size");
        duration = jsonObject.optInt("duration");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            putMediaFields(jsonObject);
            jsonObject.put("size", size);
            jsonObject.put("duration", duration);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImVideoBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public static final Parcelable.Creator<ImVideoBean> CREATOR = new Parcelable.Creator<ImVideoBean>() {
        @Override
        public ImVideoBean createFromParcel(Parcel in) {
            return new ImVideoBean(in.createByteArray());
        }

        @Override
        public ImVideoBean[] newArray(int size) {
            return new ImVideoBean[size];
        }
    };
}
