package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A voice room gift pack (GetGiftById "gift_info"): the product bought to get it.
 */
public class GiftInfo {

    /**
     * Gson leaves this null when the answer has no "product_info"; toString then prints "null".
     */
    @SerializedName("product_info")
    private ProductInfo product_info;

    public ProductInfo getProduct_info() {
        return product_info;
    }

    @Override
    public String toString() {
        return "GiftInfo{product_info=" + product_info + "}";
    }
}
