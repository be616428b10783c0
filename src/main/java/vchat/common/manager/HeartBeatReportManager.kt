/*
 * Sends a heartbeat request to the heartFront endpoint on a repeating timer, for logged-in MCN
 * users only. startReportTimer sends one report at once and then one per RxTools interval tick.
 * stopReportTimer unsubscribes and clears the timer so that a later start can run again.
 */
package vchat.common.manager

import com.innotech.deercommon.bean.base.BaseResponse
import com.kevin.core.http.net.RestClient
import com.kevin.core.rxtools.RxTools
import com.kevin.core.utils.LogUtil

import rx.Subscriber

import vchat.common.mvp.IExec
import vchat.common.mvp.LocaleException
import vchat.common.mvp.execute

class HeartBeatReportManager {
    companion object {
        private val instanceHolder =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                HeartBeatReportManager()
            }

        val instance: HeartBeatReportManager
            get() = instanceHolder.value
    }

    private fun report() {
        LogUtil.info("dev_heartbeat", "report")
        // Runs through execute; the response and any error are ignored, so a failed heartbeat is
        // not retried until the next tick.
        execute(object : IExec<BaseResponse> {
            override fun doInBackground(): BaseResponse {
                val requestBuilder = RestClient.builder()
                requestBuilder.url("/xchat.common/commonApi/heartFront")

                val res: BaseResponse =
                        requestBuilder.build(BaseResponse::class.java)

                        .request()
                return res
            }

            override fun onSuccess(e: BaseResponse) {

            }

            override fun onError(error: LocaleException) {

            }
        }, HeartBeatReportManager::class.java)
    }


    /**
     * Non-null while the timer runs; this null check is what stops a second start from creating a
     * second timer.
     */
    private var reportTimer: Subscriber<Any>? = null

    fun startReportTimer() {
        if (UserManager.getInstance().isLoggedIn()) {
            UserManager.getInstance().getUser().run {
                if (!isMcnUser) {
                    // This return leaves startReportTimer itself because run is inline, so non-MCN
                    // users get no timer.
                    return
                }
            }

            LogUtil.info("dev_heartbeat", "start report timer")

            if (null == reportTimer) {
                report()
                // 30 is passed straight to RxTools.interval; its unit depends on that helper.
                reportTimer = RxTools.interval(30, object : RxTools.IRxInterval<Any>() {
                    override fun onTick() {
                        this@HeartBeatReportManager.report()
                    }

                    override fun onComplete() {
                    }

                    override fun onError() {
                    }
                })
            } else {
                LogUtil.info("dev_heartbeat", "already started")
            }
        }
    }

    fun stopReportTimer() {
        LogUtil.info("dev_heartbeat", "stop report timer")
        reportTimer?.unsubscribe()
        reportTimer = null
    }
}
