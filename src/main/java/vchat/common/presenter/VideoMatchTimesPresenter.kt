package vchat.common.presenter

import com.blankj.utilcode.util.SPUtils
import kotlinx.coroutines.Job
import vchat.common.manager.UserManager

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
