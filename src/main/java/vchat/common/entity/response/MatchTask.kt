/*
 * Gson fills this response with an optional task list and x_coin count.
 */
package vchat.common.entity.response

import com.google.gson.annotations.SerializedName

data class MatchTask(
    @SerializedName("task_list")
    val taskList: List<Task>?, // 任务列表
    @SerializedName("x_coin")
    val xCoin: Int?
)
