/*
 * Marks a group recommendation notice whose payload has no fields. encode() writes an empty JSON
 * object, and the byte[] constructor ignores its input. CREATOR reads the bytes the base class
 * parcels and passes them to that constructor, so a parcelled copy comes back just like a fresh
 * instance.
 */
package vchat.common.greendao.im;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import io.rong.imlib.MessageTag;

import org.json.JSONObject;

import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.im.base.ImJson;

/**
 * Group recommendation notice ("RECOMMEND_GROUP"); received without further handling.
 */
@Keep
@MessageTag(value = "RECOMMEND_GROUP", flag = 0)
public class ImRecommendGroupBean extends BaseMessageBean {

    public ImRecommendGroupBean() {
    }

    public ImRecommendGroupBean(byte[] data) {
        // The payload carries no fields; any JSON is accepted.
    }

    @Override
    public byte[] encode() {
        // An empty object encodes as the two bytes of "{}".
        JSONObject jsonObject = new JSONObject();
        return ImJson.toBytes(jsonObject);
    }

    public static final Parcelable.Creator<ImRecommendGroupBean> CREATOR = new Parcelable.Creator<ImRecommendGroupBean>() {
        @Override
        public ImRecommendGroupBean createFromParcel(Parcel in) {
            // The bytes are read only to consume what writeToParcel wrote; their content is
            // unused.
            return new ImRecommendGroupBean(in.createByteArray());
        }

        @Override
        public ImRecommendGroupBean[] newArray(int size) {
            return new ImRecommendGroupBean[size];
        }
    };
}
