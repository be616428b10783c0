package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A web page a voice room offers in its message list, delayTime seconds after entering.
 */
public class WebLink {

    @SerializedName("link_url")
    private String linkUrl;
    /**
     * In seconds, not milliseconds; 0 when the server leaves delay_time out.
     */
    @SerializedName("delay_time")
    private int delayTime;

    public String getLinkUrl() {
        return linkUrl;
    }

    public int getDelayTime() {
        return delayTime;
    }
}
