package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

import java.io.File;

/**
 * A user shown on an offer's cover: the avatar, and the cover video with its local copy once it
 * has been downloaded (nativeFile, null until then).
 */
public class LureCoverUsers {

    @SerializedName("user_id")
    private long userId;
    private String nickname;
    @SerializedName("avatar")
    private String avatarUrl;
    @SerializedName("video_url")
    private String videoUrl;
    /**
     * transient, so Gson neither reads nor writes it. A copy rebuilt from JSON starts with null
     * and must find the downloaded file again.
     */
    private transient File nativeFile;

    public long getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public File getNativeFile() {
        return nativeFile;
    }

    public void setNativeFile(File nativeFile) {
        this.nativeFile = nativeFile;
    }
}
