package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;
import com.innotech.deercommon.bean.base.BaseResponse;

import java.util.List;

import vchat.common.entity.ProductInfo;

/**
 * Answer of getProductList: the products on sale for one from_type (the screen asking), in the
 * order the server lists them; null when the answer carries no list.
 */
public class ProductListResponse extends BaseResponse {

    /**
     * The JSON key is list while the field is products, so keep the annotation when renaming.
     */
    @SerializedName("list")
    private List<ProductInfo> products;

    public List<ProductInfo> getProducts() {
        return products;
    }
}
