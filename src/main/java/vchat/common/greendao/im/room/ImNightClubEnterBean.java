/*
 * Carries the night-club admission notice as an IM message. Room id, host video length and URL are
 * plain JSON values, and the host user is a nested object handled by ImJson. The byte[]
 * constructor and encode use the keys room_id, video_duration, video_url and user in matching
 * pairs. setVideoUrl and setVideo_url write the same field, so once the URL is swapped for a local
 * path, getVideo_url and encode both report the path. CREATOR decodes a parcel's byte array
 * through the byte[] constructor.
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
 * Night club guest admitted ("NIGHT_CLUB_ENTER"): the host user and the host's video (URL, later
 * the downloaded file) with its length in seconds.
 */
@Keep
@MessageTag(value = "NIGHT_CLUB_ENTER", flag = 0)
public class ImNightClubEnterBean extends BaseMessageBean {

    private long room_id;
    private int video_duration;
    private String video_url;
    private RoomUser user;

    /**
     * Replaces the video URL, e.g. with the downloaded file's path.
     */
    public void setVideoUrl(String videoUrl) {
        // Whichever of this and setVideo_url runs last decides the stored value.
        this.video_url = videoUrl;
    }

    public ImNightClubEnterBean() {
    }

    public ImNightClubEnterBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        room_id = jsonObject.optLong("room_id");
        video_duration = jsonObject.optInt("video_duration");
        video_url = ImJson.getString(jsonObject, "video_url");
        user = ImJson.getObject(jsonObject, "user", RoomUser.class);
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room_id", room_id);
            jsonObject.put("video_duration", video_duration);
            // JSONObject.put with a null value removes the key, so a null video_url is left out of
            // the payload rather than written as JSON null.
            jsonObject.put("video_url", video_url);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImNightClubEnterBean", e);
        }
        // The nested user is written after the try, so it is still added if a put above failed.
        ImJson.putObject(jsonObject, "user", user);
        return ImJson.toBytes(jsonObject);
    }

    public long getRoom_id() {
        return room_id;
    }

    public void setRoom_id(long room_id) {
        this.room_id = room_id;
    }

    public int getVideo_duration() {
        return video_duration;
    }

    public void setVideo_duration(int video_duration) {
        this.video_duration = video_duration;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    public RoomUser getUser() {
        return user;
    }

    public void setUser(RoomUser user) {
        this.user = user;
    }

    public static final Parcelable.Creator<ImNightClubEnterBean> CREATOR = new Parcelable.Creator<ImNightClubEnterBean>() {
        @Override
        public ImNightClubEnterBean createFromParcel(Parcel in) {
            return new ImNightClubEnterBean(in.createByteArray());
        }

        @Override
        public ImNightClubEnterBean[] newArray(int size) {
            return new ImNightClubEnterBean[size];
        }
    };
}
