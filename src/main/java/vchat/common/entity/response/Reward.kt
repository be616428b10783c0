/*
 * Describes one task reward as Gson reads it from JSON, with plain and checked variants of the
 * title and icon.
 */
package vchat.common.entity.response

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a JSON key that is absent leaves its property null.
 */
data class Reward(
    @SerializedName("double_value")
    val doubleValue: Int?,
    @SerializedName("icon")
    val icon: String?,
    @SerializedName("icon_checked")
    val iconChecked: String?,
    @SerializedName("reward_icon")
    val rewardIcon: String?,
    @SerializedName("reward_title")
    val rewardTitle: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("title_checked")
    val titleChecked: String?,
    @SerializedName("type")
    val type: Int?,
    @SerializedName("value")
    val value: Int?
)
