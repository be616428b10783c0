package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A banner of the app config: where it shows (position), whether it is on, its image and the page
 * a tap opens.
 */
public class CommonBanner {

    /**
     * SerializedName fixes the JSON key, so a field may be renamed, but the annotation must keep
     * the config's key.
     */
    @SerializedName("position")
    private String position;
    @SerializedName("enable")
    private boolean enable;
    @SerializedName("banner")
    private String banner;
    @SerializedName("url")
    private String url;

    public String getPosition() {
        return position;
    }

    /**
     * Reads false when the config lacks enable.
     */
    public boolean isEnable() {
        return enable;
    }

    public String getBanner() {
        return banner;
    }

    public String getUrl() {
        return url;
    }
}
