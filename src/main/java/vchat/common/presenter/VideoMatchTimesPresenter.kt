package vchat.common.presenter

import com.blankj.utilcode.util.SPUtils
import com.innotech.deercommon.bean.base.BaseResponse
import com.kevin.core.http.net.RestClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import vchat.common.manager.UserManager
import vchat.common.manager.VipManager
import vchat.common.video.VideoMatchManager

class VideoMatchTimesPresenter: VideoMatchViewContract.Presenter() {

    companion object {
        var countdownFinishTime: Long = 0
    }

    private var timerJob: Job? = null
    private var remainingTime: Long = 0
    fun reset() {

    }

    fun startHalfTimeCountdown() {
        launchUntilEnd(false) {
            // Moves the shared finish time earlier by half of remainingTime and saves it per user;
            // nothing happens when remainingTime is zero, e.g. 60000 left moves it back 30000.
            if (remainingTime > 0) {
                val countdownPassed = remainingTime / 2
                countdownFinishTime -= countdownPassed
                val userId = UserManager.getInstance().user.userId
                SPUtils.getInstance(userId.toString()).put("video_match_countdown_finish_time", countdownFinishTime)
            }
        }
    }

    /**
     * Runs the free-times count-down: resumes the one saved for this user, or starts one of the
     * match config's halfCountDown seconds. When it runs out the free times are claimed.
     */
    fun startTimer() {
        timerJob?.cancel()
        if (countdownFinishTime == 0L) {
            countdownFinishTime = savedFinishTime()
        }
        if (countdownFinishTime == 0L) {
            val seconds = VideoMatchManager.getInstance().matchConfig?.halfCountDown ?: 0
            countdownFinishTime = System.currentTimeMillis() + seconds * 1000L
        }
        timerJob = launchExec(false) {
            while (true) {
                remainingTime = countdownFinishTime - System.currentTimeMillis()
                if (remainingTime <= 0) {
                    break
                }
                delay(minOf(remainingTime, 1000L))
            }
            remainingTime = 0
            claimFreeTimes()
        }
    }

    /**
     * The free-times offer was closed: a count-down under way goes on here and claims the times
     * when it runs out (at once if it already has). Without a count-down nothing happens.
     */
    fun requestFreeTimes() {
        if (countdownFinishTime == 0L) {
            countdownFinishTime = savedFinishTime()
        }
        if (countdownFinishTime != 0L) {
            startTimer()
        }
    }

    /** Blocking: the server credits the free times; the count-down is then over. */
    private fun claimFreeTimes() {
        RestClient.builder()
            .url("/xchat/user/userApi/VideoMatchFreeTimes")
            .build(BaseResponse::class.java)
            .execute()
        countdownFinishTime = 0
        val userId = UserManager.getInstance().user.userId
        SPUtils.getInstance(userId.toString()).put("video_match_countdown_finish_time", countdownFinishTime)
        VipManager.getInstance().fetchVipInfo()
    }

    private fun savedFinishTime(): Long {
        val userId = UserManager.getInstance().user.userId
        return SPUtils.getInstance(userId.toString()).getLong("video_match_countdown_finish_time", 0L)
    }

    fun cancelTimer() {
        timerJob?.cancel()
    }

    /**
     * Saves countdownFinishTime under the current user's preferences, using the same key as the
     * half-time path.
     */
    fun cancelTimerAndSave() {
        timerJob?.cancel()
        val userId = UserManager.getInstance().user.userId
        SPUtils.getInstance(userId.toString()).put("video_match_countdown_finish_time", countdownFinishTime)
    }

}
