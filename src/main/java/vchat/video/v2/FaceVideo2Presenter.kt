/*
 * Drives the video call screen by reading the current CallOperator from the CallManager singleton
 * at each step. onWaitingStart plays the ring and, for paid video calls, starts the download. For
 * outgoing calls it also tracks a waitForCallee job in pendingJobs. Accepting or connecting goes
 * through startVideoCall, which cancels those jobs, stops the ring, marks the connect time and
 * launches videoStart. Every failure path ends the screen through onCallOperated(false, ...), and
 * EventBus events arrive only between attachView and detachView.
 */
package vchat.video.v2

import com.kevin.core.app.KlCore
import com.kevin.core.utils.LogUtil
import com.kevin.core.utils.MD5
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vchat.common.agora.VideoChatManager
import vchat.common.call.CallManager
import vchat.common.call.CloseCallActivityEvent
import vchat.common.manager.DownloadHelper
import vchat.common.manager.VipChangeEvent
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.LocaleException
import vchat.video.date.FakeVideoView
import java.io.File

class FaceVideo2Presenter : FaceVideo2Contract.Presenter() {

    internal val videoChatManager: VideoChatManager

    /**
     * Built with this presenter so that RTC callbacks reach the view and context through
     * handler.presenter.
     */
    internal val rtcEventHandler = RtcEventHandler(this)

    internal var fakeVideoView: FakeVideoView? = null

    /**
     * Holds the outgoing-call waiting jobs from onWaitingStart, which cancelPendingJobs cancels
     * together.
     */
    internal val pendingJobs = ArrayList<Job>()

    internal var startTime: Long = -1
    internal var endTime: Long = -1

    init {
        videoChatManager = VideoChatManager.getInstance()
        LogUtil.info("sam_call", "")
    }

    /**
     * Downloads operator.bean.video_url into the cache on a worker and holds the wait for at least
     * delay_second before it starts the call. An error, a false result or a missing operator ends
     * the call on the view instead.
     */
    internal fun downloadVideo() {
        val operator = CallManager.getInstance().callOperator
        if (operator != null) {
            execInternal(object : ExecPresenter.Exec<Boolean>(false) {
                override fun reportError(error: LocaleException) {
                    super.reportError(error)
                    attachedView?.onCallOperated(false, operator)
                }

                override fun onResult(result: Boolean) {
                    if (result) {
                        startVideoCall()
                    } else {
                        attachedView?.onCallOperated(false, operator)
                    }
                }

                override fun compute(): Boolean {
                    val pr = System.currentTimeMillis()
                    val downloadHelper = DownloadHelper()
                    // Naming the file by the MD5 of the URL maps one URL to one cache file.
                    val file = File(KlCore.getApplicationContext().cacheDir.absolutePath, MD5.encode(operator.bean.video_url))
                    LogUtil.info("sam_call", "下载" + file)
                    downloadHelper.download(operator.bean.video_url, file)
                    LogUtil.info("sam_call", "下载成功 地址:" + file.absolutePath)

                    // keep the call waiting for at least delay_second seconds
                    var currenttime = System.currentTimeMillis()
                    LogUtil.verbose("sam_call", " currentTime:$currenttime startTime:$pr")
                    // currenttime is sampled before each one-second sleep, so the check lags by
                    // one sleep: with delay_second 3 and a 1.2 s download, the checks see 1, 1, 2
                    // and 3, and the loop exits near 4.2 s.
                    while ((currenttime - pr) / 1000 < operator.bean.delay_second) {
                        currenttime = System.currentTimeMillis()
                        Thread.sleep(1000)
                    }

                    // The URL is swapped only after the download and the wait both succeed, so
                    // later readers of bean.video_url get the local path.
                    operator.bean.video_url = file.absolutePath
                    return true
                }
            })
        } else {
            attachedView?.onCallOperated(false, operator)
        }
    }

    /**
     * Cancelling first keeps anything from the ringing phase from outliving the connect. A null
     * remoteUid later falls back to the operator's sendToUser.userId.
     */
    internal fun startVideoCall(remoteUid: Long? = null) {
        cancelPendingJobs()
        val operator = CallManager.getInstance().callOperator
        if (operator != null) {
            //connect time
            operator.markConnectTime()
            onVideoStart(remoteUid)
        }
    }

    private fun onVideoStart(remoteUid: Long?) {
        // waiting to video start
        stopRingtone()
        CallManager.getInstance().callOperator?.let { operator ->
            launchUntilEnd(false) {
                videoStart(operator, remoteUid ?: operator.sendToUser.userId, it)
            }
        }
    }

    private fun cancelPendingJobs() {
        stopRingtone()
        pendingJobs.forEach { it.cancel() }
    }

    private fun hangupCall() {
        execWorkUntilEnd {
            pHangup()
        }
    }

    /**
     * true picks the incoming ring asset and false the outgoing one. Both play as audio mixing, so
     * stopRingtone ends either.
     */
    private fun playRingtone(inRing: Boolean) {
        val path = if (inRing) {
            "/assets/ring_in.mp3"
        } else {
            "/assets/ring_out.mp3"
        }
        videoChatManager.playAudioMixing(path)
    }

    internal fun stopRingtone() {
        videoChatManager.stopAudioMixing()
    }

    /**
     * A non-realtime call skips CallManager.acceptCall and starts video at once. Otherwise the
     * accept result decides: an active bean starts video on the main dispatcher, while a null or
     * inactive one goes through setMuted(false). A missing operator also takes the accept path.
     */
    override fun acceptCall() {
        launchUntilEnd(true) {
            val operator = CallManager.getInstance().callOperator
            if (operator != null && !operator.isRealtimeCall) {
                LogUtil.debug("sam_call", "is call in video")
                startVideoCall()
                return@launchUntilEnd
            }

            val callBean = CallManager.getInstance().acceptCall()
            if (callBean != null && callBean.isActive) {
                withContext(ExecPresenter.mainDispatcher) {
                    startVideoCall()
                }
            } else {
                setMuted(false)
            }
        }
    }

    override fun refuseCall() {
        hangupCall()
    }

    /**
     * Runs noPermissionClose; in the same way, setMuted, switchCamera, setSpeakerOn and
     * loadChargeInfo run refuse, refuseNoMoney, start and startCall, whatever their names suggest.
     */
    override fun hangUpCall() {
        launchExec {
            noPermissionClose()
        }
    }

    override fun setMuted(timeOut: Boolean) {
        execWorkUntilEnd {
            refuse(timeOut)
        }
    }

    override fun switchCamera() {
        execWorkUntilEnd {
            refuseNoMoney()
        }
    }

    override fun releaseEngine(noMoney: Boolean?, callOperator: CallManager.CallOperator?) {
        // Not a job of this presenter: it runs while the view goes, when the presenter's jobs end.
        releaseEngin(noMoney, callOperator)
    }

    override fun setSpeakerOn(fromPmisDialog: Boolean) {
        launchExec(false) {
            start(it)
        }
    }

    override fun loadChargeInfo() {
        launchExec(false) {
            startCall(it)
        }
    }

    /**
     * Returns at once when there is no current operator. An outgoing call gets a waitForCallee job
     * kept in pendingJobs, but a null job is not tracked. An incoming call only shows the call
     * state, on the main dispatcher.
     */
    internal suspend fun onWaitingStart(inRing: Boolean) {
        val operator = CallManager.getInstance().callOperator ?: return
        playRingtone(inRing)
        if (operator.isPaidVideoCall) {
            LogUtil.debug("sam_call", "call out video")
            withContext(ExecPresenter.mainDispatcher) {
                downloadVideoOnWaitingStart()
            }
        }
        if (!operator.isIncomingCall) {
            val job = launchExec(false) {
                waitForCallee(operator)
            }
            job?.let { pendingJobs.add(it) }
        } else {// for incoming call
            withContext(ExecPresenter.mainDispatcher) {
                showCallState(operator)
            }
        }
    }

    /**
     * The caller is in the channel: the CALL message now rings the callee. Blocks a worker until
     * the IM took it; a failure (blacklisted...) goes to listener.
     */
    internal fun sendCallMessage(listener: ExecPresenter.CoroutineScopeExcetionListener) {
        launchExec(false, listener) {
            CallManager.getInstance().sendCallMessageAndWait()
        }
    }

    override fun attachView(mView: FaceVideo2Contract.View) {
        super.attachView(mView)
        EventBus.getDefault().register(this)
    }

    /**
     * Stops the ringtone and frees the fake video after super, then unregisters so that no event
     * reaches a detached presenter.
     */
    override fun detachView() {
        super.detachView()
        stopRingtone()
        fakeVideoView?.release()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Keeps the current call's diamond balance in step with VIP changes; with no call there is no
     * update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun VipInfoChanged(event: VipChangeEvent) {
        val operator = CallManager.getInstance().callOperator
        if (operator != null) {
            // The event always carries the new info, so the balance is never null.
            operator.updateDiamond(event.info.balance)
        }
    }

    /**
     * Ends the screen even when no operator remains, passing null to the view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CloseCallActivityEvent) {
        val operator = CallManager.getInstance().callOperator
        attachedView?.onCallOperated(false, operator)
    }
}
