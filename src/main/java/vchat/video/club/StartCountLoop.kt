/*
 * Refreshes a guest's call countdown about once per second against server time, as a suspend
 * extension on VideoClubPresenter. Each pass reads roomData and its guest timer, works out the
 * remaining time, and updates the view on the main dispatcher; the other work runs on the caller's
 * context. When this client has no video URL and is not the master user, the pass also opens video
 * once the time runs out. It also warns once shortly before the end, and flags a preview that is
 * not ready. The guest timer's videoEnabled and audioEnabled flags are shared across passes so
 * each of those actions fires once.
 */
package vchat.video.club

import com.kevin.core.http.net.ServerTimeManager
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import vchat.common.live.NightClubManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.StorageContext
import vchat.common.widget.ToastUtils
import vchat.video.R

/**
 * 倒计时循环：每秒根据服务器时间刷新嘉宾的倒计时与通话状态。
 */
internal suspend fun VideoClubPresenter.startCountLoop(scope: CoroutineScope, executor: StorageContext) {
    // The loop ends only when the guest is gone or opening video fails.
    while (true) {
        val room = roomData
        // A room that has not loaded yet is polled again after a second instead of ending the
        // loop.
        if (room == null) {
            delay(1000)
            continue
        }
        val guestTimer = room.guest
        // A cleared guest means the countdown is over: the state is reset on the main thread and
        // the loop exits for good.
        if (guestTimer == null) {
            withContext(ExecPresenter.mainDispatcher()) {
                logStep("2.1.3.1", "动画完毕，倒计时状态失效")
                setTimeCountReset()
            }
            return
        }

        //结束时间戳 - 当前服务器时间戳，即剩余的倒计时
        val countDownTime = guestTimer.endTime - ServerTimeManager.getInstance().getServerTime()

        withContext(ExecPresenter.mainDispatcher()) {
            // Both branches show the tip and the countdown; only when isTimeCount is set does it
            // also disable the camera switch and call setTimeCountReset.
            if (!isTimeCount) {
                //显示时长增加提示
                view?.showTimeCountTip()
                //显示倒计时
                view?.showTimeCount(countDownTime)
                logStep("2.1.3.2", "更新远程倒计时,displayTime=$displayTime")
            } else {
                view?.showTimeCountTip()
                view?.disableCameraSwitch()
                //显示倒计时
                view?.showTimeCount(countDownTime)
                setTimeCountReset()
                logStep("2.1.3.3", "远端视频倒计时,displayTime=$displayTime,countDownTime=$countDownTime")
            }
        }

        // For example, endTime 60000 and server time 49000 give countDownTime 11000, which falls
        // in the warning branch below.
        if (!NightClubManager.getInstance().hasVideoUrl() && !room.isMasterUser()) {
            if (countDownTime <= 0) {
                withContext(ExecPresenter.mainDispatcher()) {
                    logStep("2.1.3.4", "真实时间走完，新的倒计时")
                    view?.stopLocalTextTimeCount()
                }
                // The flag is set before syncing, so later passes that still see countDownTime at
                // or below zero skip this block.
                if (!guestTimer.videoEnabled) {
                    guestTimer.videoEnabled = true
                    try {
                        // An exception from addTimeSync, deductDiamonds or the view calls below
                        // goes to the catch block.
                        addTimeSync(room, fromBeforeEnd = false)
                        deductDiamonds(room.priceStage)
                        withContext(ExecPresenter.mainDispatcher()) {
                            view?.bothOpenVideo()
                            // The guest's startTime is compared with the room's freeTime to choose
                            // between the remote and the local text counter.
                            if (guestTimer.startTime > room.freeTime) {
                                startRemoteTextTimeCount()
                            } else {
                                startLocalTextTimeCount()
                            }
                        }
                    } catch (e: Exception) {
                        LogUtil.e("zhangsan", "", e)
                        // On failure it marks previewing, shows the P2P error and leaves the
                        // keeping page, then stops the loop.
                        this.previewing = true
                        withContext(ExecPresenter.mainDispatcher()) {
                            logStep("2.1.3.8", "倒计时服务抛出异常")
                            view?.showP2PFailError(true)
                        }
                        NightClubManager.getInstance().leaveKeepingPage()
                        return
                    }
                }
            } else if (countDownTime <= 11000) {
                // audioEnabled is cleared after the toast, so the warning and the diamond check
                // run once per guest timer.
                if (guestTimer.audioEnabled) {
                    ToastUtils.show(
                        context2.getString(
                            R.string.video_club_auto_add_time_tip,
                            room.priceStage
                        )
                    )
                    guestTimer.audioEnabled = false
                    if (!hasEnoughDiamonds()) {
                        withContext(ExecPresenter.mainDispatcher()) {
                            view?.showBuyDiamondDialog()
                        }
                    }
                }
            }

            // Elapsed call time, e.g. startTime 1000 and server time 11500 give 10500, which
            // passes the 10000 check.
            val callTime = ServerTimeManager.getInstance().getServerTime() - guestTimer.startTime
            // While isReady stays false, this error is shown again on every pass.
            if (callTime > 10000 && !isReady) {
                withContext(ExecPresenter.mainDispatcher()) {
                    logStep("2.1.3.7", "打开了检测，主播13秒未回调视频可用,playRemote=$playRemote,remoteIsPlay=$remoteIsPlay")
                    view?.showPreViewUnableError()
                }
            }
        }

        delay(1000)
    }
}
