/*
 * Holds the membership product list response: the ProductInfo entries plus the account's VIP and
 * default-product values.
 */
package vchat.common.entity

import com.google.gson.annotations.SerializedName

/**
 * vipList is nullable, so callers must handle an absent list.
 */
data class VipListResponse(
    @SerializedName("list")
    val vipList: MutableList<ProductInfo>?,
    @SerializedName("is_vip")
    val isVip: Int, 
    @SerializedName("last_renew_product")
    val lastRenewProduct: String,
    @SerializedName("default_product_id")
    val defaultProductId: Int,
)
