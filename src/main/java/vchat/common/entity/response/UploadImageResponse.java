package vchat.common.entity.response;

import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * Answer of UploadAvatar: where the uploaded image is stored (path, as the profile saves it) and
 * the address it is shown from (url).
 */
public class UploadImageResponse extends BaseResponse {

    /**
     * path is the value the profile saves; url is the one to show the image from.
     */
    public String path;
    public String url;
}
