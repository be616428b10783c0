package vchat.common.entity

import com.google.gson.annotations.SerializedName

/**
 * When the live shows open: the start time is in epoch seconds; enable is true while they are on.
 */
class LiveShowConfig(
    @SerializedName("start_time") val startTime: Long = 0,
    @SerializedName("enable") val enable: Boolean = false
)
