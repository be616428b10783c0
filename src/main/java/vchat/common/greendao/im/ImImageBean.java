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
 * Picture message ("IMAGE"). uri is the picture shown in the row (the local file, or the preview
 * for a picture sent by URL); size is the file length in bytes. progressInt is the upload progress
 * shown while sending and stays local.
 */
@Keep
@MessageTag(value = "IMAGE", flag = 3)
public class ImImageBean extends BaseMediaMessageBean {

    public long size;

    /**
     * Neither encoded nor decoded, so it resets to 0 after a decode or a parcel.
     */
    public int progressInt;

    public ImImageBean() {
    }

    public ImImageBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        readMediaFields(jsonObject);
        // A missing size decodes as 0.
        size = jsonObject.optLong("size");
        // A received picture with no preview uri shows the picture itself.
        if (uri == null)
            uri = getMediaUrl();
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            putMediaFields(jsonObject);
            jsonObject.put("size", size);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImImageBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public static final Parcelable.Creator<ImImageBean> CREATOR = new Parcelable.Creator<ImImageBean>() {
        @Override
        public ImImageBean createFromParcel(Parcel in) {
            return new ImImageBean(in.createByteArray());
        }

        @Override
        public ImImageBean[] newArray(int size) {
            return new ImImageBean[size];
        }
    };
}
