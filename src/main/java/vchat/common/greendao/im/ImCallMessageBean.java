/*
 * Holds one call-signalling message and converts it to and from two wire forms: UTF-8 JSON bytes
 * through encode and the byte[] constructor, and an Android Parcel through writeToParcel and the
 * Parcel constructor. The two enums map between int codes and constants, and each falls back to a
 * fixed constant for an unknown code. The JSON decoder fills callType, hang_up_type and
 * start_call_type with defaults when their keys are missing. The encoder and the parcel writer
 * call getValue on those three enum fields, so all three must be set before either is used. The
 * fields is_show_new and flag are written by neither form.
 */
package vchat.common.greendao.im;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.orhanobut.logger.Logger;

import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.greendao.im.base.BaseMessageBean;

/**
 * MessageTag registers this content class with the Rong IM library under the type name "CALL".
 * Keep stops code shrinking from removing or renaming the class, so that registered name still
 * resolves.
 */
@Keep
@MessageTag(value = "CALL", flag = 3)
public class ImCallMessageBean extends BaseMessageBean {

    @SerializedName("channel_id")
    public String channelId; //渠道id
    @SerializedName("call_type")
    public CallType callType; //v聊类型(视频聊、音频聊)
    /**
     * An int rather than a boolean; it is filled from the isBridge argument of setHangUpInfo or
     * from the "is_bridge" JSON key.
     */
    public int is_bridge;     //是否已经呼到主播方
    public HangUpType hang_up_type; //已接通时的挂断类型
    public long contact_time; //已挂断时的接通时长
    public long start_user_id; //发起方userId
    public CallType start_call_type; //发起方V聊类型
    public boolean isOfflineMessage = false;
    public int is_show_new = 0;
    public String flag = null;
    public String video_url; //视频上传后的路径
    public int close_second; //A发起挂断到B收到挂断消息的时间
    public int delay_second; //B（主播）的网络延迟时间
    public String call_from; //CallFromType
    public long call_time; //通话开始时间(call_hang_up为0)

    /**
     * Each constant carries the int code that is written to JSON and to the Parcel. The codes are
     * 0 to 4.
     */
    public enum CallType {
        CALL_NONE(0),
        CALL_VIDEO(1),
        CALL_VOICE(2),
        CALL_HANG_UP(3), //"挂断"信号
        CALL_BUSY(4)    //忙线
        ;

        /**
         * Every constant's constructor overwrites this initial 1, so it is never the value that is
         * read.
         */
        private int value = 1;

        CallType(int value) {
            this.value = value;
        }

        /**
         * Does a linear search over the constants by code. An unknown code maps to CALL_VIDEO; for
         * example, setValue(9) returns CALL_VIDEO rather than null.
         */
        public static CallType setValue(int value) {
            CallType[] values = values();
            for (CallType callType : values) {
                if(value == callType.getValue()) {
                    return callType;
                }
            }
            return CallType.CALL_VIDEO;
        }

        public int getValue() {
            return value;
        }
    }

    public enum HangUpType {
        USER_CLOSE(0) , TIME_OUT_CLOSE(1);

        private int value = 1;

        HangUpType(int value) {
            this.value = value;
        }

        /**
         * An unknown code maps to USER_CLOSE; for example, setValue(5) returns USER_CLOSE.
         */
        public static HangUpType setValue(int value) {
            HangUpType[] values = values();
            for (HangUpType hangUpType : values) {
                if(value == hangUpType.getValue()) {
                    return hangUpType;
                }
            }
            return HangUpType.USER_CLOSE;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Leaves every enum field null. ImMessageUtily.createCallMessage fills them before the object
     * is encoded.
     */
    public ImCallMessageBean() {
    }


    /**
     * Returns null only if the UTF-8 encoding is rejected. Java platforms are required to support
     * UTF-8, so in practice the method returns the bytes of getEncodeObj.
     */
    @Override
    public byte[] encode() {
        JSONObject jsonObj = getEncodeObj();
        byte[] data = null;
        try {
            data = jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Writes each enum as its int code. A null enum field throws NullPointerException, and the
     * catch below does not handle it because it catches only JSONException. Android's
     * JSONObject.put removes the key when the value is null, so a null channelId, video_url or
     * call_from produces no key. The decoder then leaves that field null.
     */
    public JSONObject getEncodeObj() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channel_id", channelId);
            jsonObject.put("call_type", callType.getValue());
            jsonObject.put("is_bridge", is_bridge);
            jsonObject.put("hang_up_type", hang_up_type.getValue());
            jsonObject.put("contact_time", contact_time);
            jsonObject.put("start_user_id", start_user_id);
            jsonObject.put("start_call_type", start_call_type.getValue());
            jsonObject.put("isOfflineMessage", isOfflineMessage);
            jsonObject.put("video_url", video_url);
            jsonObject.put("close_second", close_second);
            jsonObject.put("delay_second", delay_second);
            jsonObject.put("call_from", call_from);
            jsonObject.put("call_time", call_time);
        } catch (JSONException e) {
            // If a put fails, the object built so far is still returned.
            Log.e("JSONException", e.getMessage());
        }

        return jsonObject;
    }

    /**
     * Copies the current callType into start_call_type, so callType must be assigned before this
     * call.
     */
    public void setHangUpInfo(long startUserId, int isBridge, HangUpType hangUpType, long contactTime) {
        start_user_id = startUserId;
        is_bridge = isBridge;
        hang_up_type = hangUpType;
        contact_time = contactTime;
        start_call_type = callType;
    }

    /**
     * Sets each plain field only when its key is present; otherwise the field keeps its Java
     * default of 0, null or false. Each of the three enum fields instead gets a fixed default when
     * its key is missing.
     */
    public ImCallMessageBean(byte[] data) {

        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            if (jsonObject.has("channel_id"))
                channelId = jsonObject.optString("channel_id");
            if (jsonObject.has("call_type"))
                callType = CallType.setValue(jsonObject.optInt("call_type"));
            else
                callType = CallType.CALL_VIDEO;
            if (jsonObject.has("is_bridge"))
                is_bridge = jsonObject.optInt("is_bridge");
            if (jsonObject.has("hang_up_type"))
                hang_up_type = HangUpType.setValue(jsonObject.optInt("hang_up_type"));
            else
                hang_up_type = HangUpType.USER_CLOSE;
            if (jsonObject.has("contact_time"))
                contact_time = jsonObject.optLong("contact_time");
            if (jsonObject.has("start_user_id"))
                start_user_id = jsonObject.optLong("start_user_id");
            if (jsonObject.has("start_call_type"))
                start_call_type = CallType.setValue(jsonObject.optInt("start_call_type"));
            else
                start_call_type = CallType.CALL_VIDEO;

            if (jsonObject.has("isOfflineMessage"))
                isOfflineMessage = jsonObject.optBoolean("isOfflineMessage");
            if (jsonObject.has("video_url"))
                video_url = jsonObject.optString("video_url");
            if (jsonObject.has("close_second"))
                close_second = jsonObject.optInt("close_second");
            if (jsonObject.has("delay_second"))
                delay_second = jsonObject.optInt("delay_second");
            if (jsonObject.has("call_from"))
                call_from = jsonObject.optString("call_from");
            if (jsonObject.has("call_time"))
                call_time = jsonObject.optLong("call_time");
        } catch (JSONException e) {
            // A parse error is logged. Fields already assigned keep their values, and the rest
            // keep their defaults.
            Logger.e("qchat", e);
        }
    }

    @Override
    public String toString() {
        return "ImCallMessageBean{" +
                "channelId='" + channelId + '\'' +
                ", callType=" + callType +
                ", is_bridge=" + is_bridge +
                ", hang_up_type=" + hang_up_type +
                ", contact_time=" + contact_time +
                ", start_user_id=" + start_user_id +
                ", start_call_type=" + start_call_type +
                ", isOfflineMessage=" + isOfflineMessage +
                ", video_url='" + video_url + '\'' +
                ", close_second=" + close_second +
                ", delay_second=" + delay_second +
                ", call_from=" + call_from +
                ", call_time=" + call_time +
                '}';
    }

    /**
     * Parcel factory required by Parcelable; it rebuilds instances through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ImCallMessageBean> CREATOR = new Parcelable.Creator<ImCallMessageBean>() {
        @Override
        public ImCallMessageBean createFromParcel(Parcel in) {
            return new ImCallMessageBean(in);
        }

        @Override
        public ImCallMessageBean[] newArray(int size) {
            return new ImCallMessageBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in the Parcel constructor exactly. Shifting any
     * line would make every later field decode wrongly. The long fields are written with
     * writeValue, which writes a type tag and then the boxed value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channelId);
        dest.writeInt(callType.getValue());
        dest.writeInt(is_bridge);
        dest.writeInt(hang_up_type.getValue());
        dest.writeValue(contact_time);
        dest.writeValue(start_user_id);
        dest.writeInt(start_call_type.getValue());
        // The boolean is written as one byte: 1 for true, 0 for false.
        dest.writeByte(isOfflineMessage ? (byte) 1 : (byte) 0);
        dest.writeString(video_url);
        dest.writeInt(close_second);
        dest.writeInt(delay_second);
        dest.writeString(call_from);
        dest.writeValue(call_time);
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. Enum codes pass through
     * setValue, so an unknown code gets the same fallback as the JSON decoder.
     */
    protected ImCallMessageBean(Parcel in) {
        channelId = in.readString();
        callType = CallType.setValue(in.readInt());
        is_bridge = in.readInt();
        hang_up_type = HangUpType.setValue(in.readInt());
        // readValue returns the boxed Long that writeValue stored, and the cast unboxes it into
        // the long field.
        contact_time = (Long) in.readValue(Long.class.getClassLoader());
        start_user_id = (Long) in.readValue(Long.class.getClassLoader());
        start_call_type = CallType.setValue(in.readInt());
        isOfflineMessage = in.readByte() != 0x00;
        video_url = in.readString();
        close_second = in.readInt();
        delay_second = in.readInt();
        call_from = in.readString();
        call_time = (Long) in.readValue(Long.class.getClassLoader());
    }
}
