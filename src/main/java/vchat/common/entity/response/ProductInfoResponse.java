package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;
import com.innotech.deercommon.bean.base.BaseResponse;

import vchat.common.entity.ProductInfo;

/**
 * Answer of getProductById: the one product asked for.
 */
public class ProductInfoResponse extends BaseResponse {

    @SerializedName("info")
    private ProductInfo info;

    /**
     * Null when the answer carries no info object, so check it before use.
     */
    public ProductInfo getInfo() {
        return info;
    }
}
