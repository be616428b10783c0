package vchat.common.greendao.im;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import io.rong.imlib.MessageTag;

import org.json.JSONObject;

import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.im.base.ImJson;

/**
 * Stored marker message that is never shown in the chat ("INVISIBLE_TIP"); when it is the latest
 * message of a conversation the list hands the conversation to handleInvisibleTip instead of
 * showing it.
 */
@Keep
@MessageTag(value = "INVISIBLE_TIP", flag = 1)
public class ImInvisibleTipBean extends BaseMessageBean {

    /**
     * Flag 1 stores the marker without counting it as unread.
     */
    public ImInvisibleTipBean() {
    }

    public ImInvisibleTipBean(byte[] data) {
        // The payload carries no fields; any JSON is accepted.
    }

    @Override
    public byte[] encode() {
        // Always an empty object; the byte constructor ignores whatever arrives.
        JSONObject jsonObject = new JSONObject();
        return ImJson.toBytes(jsonObject);
    }

    public static final Parcelable.Creator<ImInvisibleTipBean> CREATOR = new Parcelable.Creator<ImInvisibleTipBean>() {
        @Override
        public ImInvisibleTipBean createFromParcel(Parcel in) {
            // Decodes the parceled bytes through the byte constructor.
            return new ImInvisibleTipBean(in.createByteArray());
        }

        @Override
        public ImInvisibleTipBean[] newArray(int size) {
            return new ImInvisibleTipBean[size];
        }
    };
}
