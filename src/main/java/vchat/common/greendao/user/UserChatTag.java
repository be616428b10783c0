package vchat.common.greendao.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One chat-interest tag a user picked, by the tag's id in the app's tag list.
 */
public class UserChatTag implements Serializable {

    /**
     * sound and duration have no annotation, so Gson maps them by their field names.
     */
    @SerializedName("tag_id")
    private int tag_id;
    /** Address of the recorded voice intro. */
    private String sound;
    /** Length of the voice intro in seconds. */
    private int duration;

    public int getTag_id() {
        return tag_id;
    }

    public String getSound() {
        return sound;
    }

    public int getDuration() {
        return duration;
    }
}
