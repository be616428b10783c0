/*
 * Packs a group invitation card into a RongCloud message that is stored and counted as unread
 * (flag 3), and reads it back. The byte constructor reads six JSON keys into public fields and
 * encode writes the same keys, so the two must change together when a field is added or renamed.
 * Unpacking from a parcel also goes through the byte constructor.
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
 * Group invitation card shared into a chat ("GROUP_INVITATION"): the group, its generated avatar
 * URL, title, member-count text, footer and the inviting user.
 */
@Keep
@MessageTag(value = "GROUP_INVITATION", flag = 3)
public class ImCardInfoBean extends BaseMessageBean {

    public long groupId;
    public String avatar;
    public String title;
    public String content;
    public String footer;
    public long inviteUserId;

    public ImCardInfoBean() {
    }

    public ImCardInfoBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        // optLong gives 0 when groupId is missing or not a number, so a card without it points at
        // group 0.
        groupId = jsonObject.optLong("groupId");
        avatar = ImJson.getString(jsonObject, "avatar");
        title = ImJson.getString(jsonObject, "title");
        content = ImJson.getString(jsonObject, "content");
        footer = ImJson.getString(jsonObject, "footer");
        inviteUserId = jsonObject.optLong("inviteUserId");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("groupId", groupId);
            jsonObject.put("avatar", avatar);
            jsonObject.put("title", title);
            jsonObject.put("content", content);
            jsonObject.put("footer", footer);
            // A null string field is left out of the payload, because JSONObject.put with a null
            // value removes the key.
            jsonObject.put("inviteUserId", inviteUserId);
        } catch (JSONException e) {
            // A failed put is only logged, and the keys written before it are still encoded.
            Log.e("JSONException", "encode ImCardInfoBean", e);
        }
        return ImJson.toBytes(jsonObject);
    }

    public static final Parcelable.Creator<ImCardInfoBean> CREATOR = new Parcelable.Creator<ImCardInfoBean>() {
        @Override
        public ImCardInfoBean createFromParcel(Parcel in) {
            return new ImCardInfoBean(in.createByteArray());
        }

        @Override
        public ImCardInfoBean[] newArray(int size) {
            return new ImCardInfoBean[size];
        }
    };
}
