/*
 * Models one entry of MatchTask's task_list as Gson parses it from snake_case JSON keys: progress
 * counts, display text, jump target, status flags and a nested Reward.
 */
package vchat.common.entity.response

import com.google.gson.annotations.SerializedName

/**
 * Flags such as is_alert and is_double are Int rather than Boolean, so the JSON must carry numbers
 * for them; a missing key leaves its property null.
 */
data class Task(
    @SerializedName("alerted_timestamp")
    val alertedTimestamp: Int?,
    @SerializedName("current_count")
    val currentCount: Int?,
    @SerializedName("detail_sub_title")
    val detailSubTitle: String?,
    @SerializedName("detail_title")
    val detailTitle: String?,
    @SerializedName("finished_count")
    val finishedCount: Int?,
    @SerializedName("icon")
    val icon: String?,
    @SerializedName("id")
    val id: Int?,
    @SerializedName("index")
    val index: Int?,
    @SerializedName("is_alert")
    val isAlert: Int?,
    @SerializedName("is_double")
    val isDouble: Int?,
    @SerializedName("jump_url")
    val jumpUrl: String?,
    @SerializedName("key")
    val key: String?,
    @SerializedName("percent_total_count")
    val percentTotalCount: Int?,
    @SerializedName("reward")
    val reward: Reward?,
    @SerializedName("reward_need_finished")
    val rewardNeedFinished: Int?,
    @SerializedName("status")
    val status: Int?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("today_status")
    val todayStatus: Int?
)
