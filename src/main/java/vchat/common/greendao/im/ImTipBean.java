/*
 * Stores a chat tip as a tip kind and a data string. On the wire the kind is its integer value
 * under "tip_type": encode() writes getValue(), or 0 when tipType is null, and the byte[]
 * constructor maps the integer back through setValue. obtain builds a bean in one call. Parcelling
 * writes encode()'s bytes and CREATOR reads them back through the byte[] constructor.
 */
package vchat.common.greendao.im;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import io.rong.imlib.MessageTag;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.im.base.ImJson;

/**
 * A grey tip line in a private chat ("TIP"), stored but not counted as unread. For IS_FRIEND, data
 * is the tip key (IMConstants.FRIEND_TIP / ADD_FRIEND_TIP); the stranger tips carry no data.
 */
@Keep
@MessageTag(value = "TIP", flag = 1)
public class ImTipBean extends BaseMessageBean {

    /**
     * encode() and the byte[] constructor write the "tip_type" key by hand, so this annotation
     * does not shape their wire form.
     */
    @SerializedName("tip_type")
    public ImTipType tipType;
    public String data;

    public enum ImTipType {
        IS_FRIEND(1),
        IS_STRANGER_TIP(2),
        IS_STRANGER_FAILED_TIP(3);

        /**
         * This is the integer used on the wire; for example, IS_STRANGER_TIP travels as 2.
         */
        private int value;

        ImTipType(int value) {
            this.value = value;
        }

        /**
         * Unknown wire values, including 0 from a missing field, give null.
         */
        public static ImTipType setValue(int value) {
            // This is a linear scan over the constants; for example, 3 matches
            // IS_STRANGER_FAILED_TIP.
            for (ImTipType tipType : values()) {
                if (tipType.value == value) {
                    return tipType;
                }
            }
            return null;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Either argument may be null; a null tipType encodes as 0 and decodes back to null.
     */
    public static ImTipBean obtain(String data, ImTipType tipType) {
        ImTipBean bean = new ImTipBean();
        bean.data = data;
        bean.tipType = tipType;
        return bean;
    }

    public ImTipBean() {
    }

    public ImTipBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        tipType = ImTipType.setValue(jsonObject.optInt("tip_type"));
        this.data = ImJson.getString(jsonObject, "data");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Writing 0 for null works because setValue maps 0 back to null, so a null kind
            // round-trips.
            jsonObject.put("tip_type", tipType == null ? 0 : tipType.getValue());
            jsonObject.put("data", data);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImTipBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public static final Parcelable.Creator<ImTipBean> CREATOR = new Parcelable.Creator<ImTipBean>() {
        @Override
        public ImTipBean createFromParcel(Parcel in) {
            return new ImTipBean(in.createByteArray());
        }

        @Override
        public ImTipBean[] newArray(int size) {
            return new ImTipBean[size];
        }
    };
}
