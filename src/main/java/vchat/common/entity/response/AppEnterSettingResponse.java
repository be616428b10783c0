package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;
import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * Answer of GetAppEnterSetting: the entrance a page shows for its enter_key, with the icon it
 * plays (an SVGA url) and where a tap leads: enterType 1 the in-app game center, otherwise the
 * web page at enterUrl.
 */
public class AppEnterSettingResponse extends BaseResponse {

    /**
     * 1 opens the game center. Any other value, including 0 when absent, opens enterUrl.
     */
    @SerializedName("enter_type")
    private int enterType;
    @SerializedName("enter_url")
    private String enterUrl;
    /**
     * An SVGA url, not a plain image.
     */
    @SerializedName("enter_icon")
    private String enterIcon;

    public int getEnterType() {
        return enterType;
    }

    public String getEnterUrl() {
        return enterUrl;
    }

    public String getEnterIcon() {
        return enterIcon;
    }
}
