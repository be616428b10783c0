package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

/**
 * One host of the day's quick video match list (HiyooGetVideoList): who she is and the clip that
 * plays while her card is up. Kept in the match cache as JSON, so Gson reads and writes it.
 */
public class InduceMatch {

    /**
     * Gson also writes these fields back to the match cache under their SerializedName keys, so
     * renaming a Java field keeps the cached JSON readable.
     */
    @SerializedName("avatar")
    public String userAvatar;
    public String nickname;
    public String profile;
    public int age;
    @SerializedName("nation_name")
    public String nationName;
    @SerializedName("video_url")
    public String videoUrl;

    @Override
    public String toString() {
        return "InduceMatch(nickname=" + nickname + ", videoUrl=" + videoUrl + ")";
    }
}
