/*
 * Describes one purchasable membership product as Gson parses it, each field filled from the JSON
 * key named in its @SerializedName. The Parcelable support lets a whole product be written to and
 * read back from a Parcel. Prices come both as numbers and as preformatted display strings.
 */
package vchat.common.entity

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ProductInfo(
    @SerializedName("id")
    val id: Int,
    @SerializedName("is_renew")
    val is_renew: Int,
    @SerializedName("google_product_id")
    val googleProductId: String? = null,
    @SerializedName("google_sub_product_id")
    val google_sub_product_id: String? = null,
    @SerializedName("name")
    val name: String,//会员名字
    @SerializedName("origin_price")
    val origin_price: Double,//购买时金额
    @SerializedName("real_price")
    val real_price: Double,//购买时实际支付金额
    @SerializedName("display_day_price")
    val display_day_price: Number,//每天的折算价
    @SerializedName("diamond")
    val diamond: Int,//u币
    @SerializedName("gift_diamond")
    val gift_diamond: Int,//赠送的U币
    @SerializedName("vip_day")
    val vip_day: Int,//赠送VIP天数
    @SerializedName("display_country_price")//充值页显示的价格
    val display_country_price: String,
    @SerializedName("match_times")
    val match_times: Int,
    @SerializedName("display_country_origin_price")
    val display_country_origin_price: String?,

    ): Parcelable
