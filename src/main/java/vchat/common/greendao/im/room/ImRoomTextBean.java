/*
 * Carries one chat line sent in a voice room as an IM message: the text, the room id and the
 * sender. content and room_id are plain JSON values, while from_user is a nested object handled by
 * ImJson on both decode and encode. CREATOR decodes a parcel's byte array through the byte[]
 * constructor.
 */
package vchat.common.greendao.im.room;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import io.rong.imlib.MessageTag;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.entity.RoomUser;
import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.im.base.ImJson;

/**
 * Text sent in a voice room's chat room ("ROOM_TEXT").
 */
@Keep
@MessageTag(value = "ROOM_TEXT", flag = 0)
public class ImRoomTextBean extends BaseMessageBean {

    /**
     * Read with ImJson.getString rather than an opt call, unlike the numeric room_id.
     */
    private String content;
    private long room_id;
    private RoomUser from_user;

    public ImRoomTextBean() {
    }

    public ImRoomTextBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        content = ImJson.getString(jsonObject, "content");
        room_id = jsonObject.optLong("room_id");
        from_user = ImJson.getObject(jsonObject, "from_user", RoomUser.class);
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // put with a null content removes the key, so a message with no text is encoded
            // without a content entry.
            jsonObject.put("content", content);
            jsonObject.put("room_id", room_id);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImRoomTextBean", e);
        }
        // The sender is added outside the try, so it is written even if a put above failed.
        ImJson.putObject(jsonObject, "from_user", from_user);
        return ImJson.toBytes(jsonObject);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getRoom_id() {
        return room_id;
    }

    public void setRoom_id(long room_id) {
        this.room_id = room_id;
    }

    public RoomUser getFrom_user() {
        return from_user;
    }

    public void setFrom_user(RoomUser from_user) {
        this.from_user = from_user;
    }

    public static final Parcelable.Creator<ImRoomTextBean> CREATOR = new Parcelable.Creator<ImRoomTextBean>() {
        @Override
        public ImRoomTextBean createFromParcel(Parcel in) {
            return new ImRoomTextBean(in.createByteArray());
        }

        @Override
        public ImRoomTextBean[] newArray(int size) {
            return new ImRoomTextBean[size];
        }
    };
}
