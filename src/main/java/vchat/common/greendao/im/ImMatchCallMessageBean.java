/*
 * Carries a random video-match signal as a flat JSON payload with a nested "user" object, under a
 * tag with flag 0, so RongCloud neither stores nor counts it. The byte constructor turns the
 * numeric call_type into a CallType through CallType.setValue, and encode turns it back with
 * getValue, writing 0 for a null type. The other keys map one to one onto the public fields, and
 * ImJson converts user to a VideoMatchUser.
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

import vchat.common.entity.VideoMatchUser;
import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.im.base.ImJson;

/**
 * Random video match signal ("MATCH_CALL"): a match for an expert (MATCH_CALL_MCN_START), a direct
 * enter for the user with an optional short video (MATCH_CALL_DERECT_ENTER), or the peer's hang-up
 * (MATCH_CALL_END). user is the matched peer.
 */
@Keep
@MessageTag(value = "MATCH_CALL", flag = 0)
public class ImMatchCallMessageBean extends BaseMessageBean {

    @SerializedName("channel_id")
    public String channelId;
    /**
     * The hand-written decode and encode carry call_type as the constant's number, 1 to 3 for the
     * known types, not as its name.
     */
    @SerializedName("call_type")
    public CallType callType;
    public String video_url;
    public int close_second;
    public long contact_time;
    public int give_x_coin;
    public boolean is_valid_match;
    public String room_token;
    public VideoMatchUser user;

    public enum CallType {
        MATCH_CALL_NONE(0),
        MATCH_CALL_MCN_START(1),
        MATCH_CALL_DERECT_ENTER(2),
        MATCH_CALL_END(3);

        /**
         * This is the number sent as call_type; setValue and getValue convert between it and the
         * constant.
         */
        private int value;

        CallType(int value) {
            this.value = value;
        }

        /**
         * Unknown wire values give MATCH_CALL_NONE, which no handler acts on.
         */
        public static CallType setValue(int value) {
            // Example: the value 2 matches MATCH_CALL_DERECT_ENTER on the third pass of this scan.
            for (CallType callType : values()) {
                if (callType.value == value) {
                    return callType;
                }
            }
            return MATCH_CALL_NONE;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    public String toString() {
        // The text leaves out room_token and user.
        return "ImMatchCallMessageBean{" +
                "channelId='" + channelId + '\'' +
                ", callType=" + callType +
                ", video_url='" + video_url + '\'' +
                ", close_second=" + close_second +
                ", contact_time=" + contact_time +
                ", give_x_coin=" + give_x_coin +
                ", is_valid_match=" + is_valid_match +
                '}';
    }

    public ImMatchCallMessageBean() {
    }

    public ImMatchCallMessageBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        channelId = ImJson.getString(jsonObject, "channel_id");
        // optInt gives 0 for a missing call_type, and setValue maps 0 to MATCH_CALL_NONE, so
        // callType is never null after decoding.
        callType = CallType.setValue(jsonObject.optInt("call_type"));
        video_url = ImJson.getString(jsonObject, "video_url");
        close_second = jsonObject.optInt("close_second");
        contact_time = jsonObject.optLong("contact_time");
        give_x_coin = jsonObject.optInt("give_x_coin");
        // A missing flag reads as false, which means not a valid match.
        is_valid_match = jsonObject.optBoolean("is_valid_match");
        room_token = ImJson.getString(jsonObject, "room_token");
        user = ImJson.getObject(jsonObject, "user", VideoMatchUser.class);
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channel_id", channelId);
            // A bean made with the no-argument constructor has a null callType, which is written
            // as 0 so that a decoded copy gets MATCH_CALL_NONE.
            jsonObject.put("call_type", callType == null ? 0 : callType.getValue());
            jsonObject.put("video_url", video_url);
            jsonObject.put("close_second", close_second);
            jsonObject.put("contact_time", contact_time);
            jsonObject.put("give_x_coin", give_x_coin);
            jsonObject.put("is_valid_match", is_valid_match);
            jsonObject.put("room_token", room_token);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImMatchCallMessageBean", e);
        }
        // The peer object is added outside the try, so it is written even if one of the puts above
        // fails.
        ImJson.putObject(jsonObject, "user", user);
        return ImJson.toBytes(jsonObject);
    }

    public static final Parcelable.Creator<ImMatchCallMessageBean> CREATOR = new Parcelable.Creator<ImMatchCallMessageBean>() {
        @Override
        public ImMatchCallMessageBean createFromParcel(Parcel in) {
            return new ImMatchCallMessageBean(in.createByteArray());
        }

        @Override
        public ImMatchCallMessageBean[] newArray(int size) {
            return new ImMatchCallMessageBean[size];
        }
    };
}
