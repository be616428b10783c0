/*
 * Runs one video date screen. While a view is attached it listens on the EventBus. While an
 * incoming match waits it rings and arms a one-minute auto-refuse. On start or accept it hands off
 * to startVideoDate, which binds local and remote video and, once a call is running, a
 * once-per-second elapsed-time loop. Pushed events can end the date, reload the matched user,
 * toast friendship changes, or hang up for an MCN charge and run a recharge count-down. Work runs
 * through launchExec, launchUntilEnd and execWorkUntilEnd, and view updates switch to
 * mainDispatcher first.
 */
package vchat.video.date

import android.media.AudioManager
import android.media.SoundPool
import android.os.SystemClock
import com.kevin.core.http.utils.ToastUtil
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vchat.common.agora.AbsEngineRoomInfo
import vchat.common.agora.VoiceEngineManager
import vchat.common.entity.matchvideo.MatchInfo
import vchat.common.event.InviteUserNtfEvent
import vchat.common.event.MatchVideoHangupEvent
import vchat.common.event.McnVideoChargeEvent
import vchat.common.event.UserBeFriendEvent
import vchat.common.event.UserChangeEvent
import vchat.common.event.VideoQuickChargeEvent
import vchat.common.manager.CountryManager
import vchat.common.manager.LocalH5Provider
import vchat.common.manager.UserManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.StorageContext
import vchat.common.provider.ProviderFactory
import vchat.common.video.VideoMatchManager
import vchat.video.R
import vchat.video.dialog.VideoDateCountDialog

/**
 * Of the engine room callbacks, only onAudioFirstFrame acts; the others log or do nothing.
 */
class VideoDatePresenter : VideoDateContract.Presenter(), AbsEngineRoomInfo.EngineRoomListener {
    /**
     * Lateinit: setMatchInfo must run before pHangup, the event handlers or loadMatchVideo read
     * it, or the read throws UninitializedPropertyAccessException.
     */
    lateinit var info: MatchInfo

    /**
     * The matched user's recorded clip, when one is shown in the remote slot; it is released on
     * detach and before loadMatchVideo replaces it.
     */
    internal var fakeVideoView: FakeVideoView? = null
    private var soundPool: SoundPool? = null
    /**
     * Set by applyFriend and not reset here; it picks which toast the UserBeFriendEvent handler
     * shows.
     */
    private var applyingFriend: Boolean = false
    /**
     * Set by the McnVideoChargeEvent handler and not cleared here; the timer loop in onVideoStart
     * only waits a second between ticks while this is false.
     */
    private var mcnCharging: Boolean = false
    /**
     * Only the waiting job from onWaitingStart is added; releaseResources cancels the entries but
     * leaves them in the list.
     */
    private var jobs: ArrayList<Job> = ArrayList()
    /**
     * Lets onVideoStart tell whether a timer loop is still running.
     */
    private var timerJob: Job? = null
    /** Set once the host took the incoming match; start() then joins the call as scene 0 does. */
    internal var accepted: Boolean = false

    /**
     * The pool and the clip are released, but neither field is set to null here.
     */
    override fun detachView() {
        super.detachView()
        soundPool?.release()
        fakeVideoView?.release()
        EventBus.getDefault().unregister(this)
    }

    fun getFlag(userNation: Int) {
        this.launchUntilEnd(false, block = getFlagAction(this, userNation))
    }

    override fun attachView(mView: VideoDateContract.View?) {
        super.attachView(mView)
        EventBus.getDefault().register(this)
    }

    /**
     * Switches the call's speaker output to match whether earphones are plugged in.
     */
    fun earphone(isEarphoneConnected: Boolean) {
        this.launchUntilEnd(false, block = earphoneAction(isEarphoneConnected))
    }

    /**
     * Called again by accept, so the start path can run twice for one date.
     */
    fun start() {
        this.launchExec(false, block = startAction(this))
    }

    internal fun onVideoStart() {
        // One timer loop per date, however many times the start path asks for it.
        if (timerJob?.isActive == true) return
        // For MCN users the limit is mcnBillingBeginTime seconds times 1000, e.g. 30 gives 30000,
        // unless the match has a clip with playSecond above 0; then playSecond is used as it
        // stands, without the factor. Other users get a null limit.
        timerJob = launchUntilEnd(false) {
            val matchInfo = VideoMatchManager.getInstance().matchInfo
            var timeLimit: Long? = null
            if (matchInfo?.userBase != null && matchInfo.userBase.isMcnUser) {
                val matchConfig = VideoMatchManager.getInstance().matchConfig
                timeLimit = matchConfig.mcnBillingBeginTime * 1000L
                if (!matchInfo.videoUrl.isNullOrEmpty() && matchInfo.playSecond > 0) {
                    timeLimit = matchInfo.playSecond
                }
                withContext(mainDispatcher) {
                    view?.showRoundTime(VideoMatchManager.getInstance().chargeNum)
                }
            }
            // The loop ends when voiceStatus turns null or the view detaches. Elapsed time is now
            // minus startTime on SystemClock.elapsedRealtime, e.g. startTime 10000 and now 25000
            // give 15000.
            while (true) {
                val voiceStatus = VideoMatchManager.getInstance().voiceStatus
                if (voiceStatus == null || view == null) break
                withContext(mainDispatcher) {
                    view?.updateTimer(SystemClock.elapsedRealtime() - voiceStatus.startTime, timeLimit)
                }
                if (!mcnCharging) {
                    delay(1000)
                }
            }
        }
    }

    /**
     * Empty; pHangup calls it before telling the view.
     */
    private fun clearState() {
    }

    /**
     * Stops the ring and cancels the pending auto-refuse; the soundPool field keeps pointing at
     * the released pool.
     */
    private fun releaseResources() {
        soundPool?.release()
        for (job in jobs) {
            job.cancel()
        }
    }

    /**
     * Starts the ring and schedules a refuse for a match that is not taken.
     */
    internal fun onWaitingStart() {
        initSoundPool()
        var waitJob = this.launchExec(false) {
            delay(60000)//1分钟取消
            withContext(mainDispatcher) {
                refuse()//等待一分钟没有接通，拒绝一次
            }
        }
        // launchExec can return null; only a returned job can be cancelled later by accept.
        if (waitJob != null)
            jobs.add(waitJob)
    }

    fun hangupNow() {
        pHangup()
    }

    fun setMatchInfo(info: MatchInfo) {
        this.info = info
    }

    /**
     * Tells the server to hang up this channel for the matched user. Then, on main, the view gets
     * the same onRemoteHangup that a server-side hangup event delivers.
     */
    private fun pHangup() {
        execWorkUntilEnd {
            VideoMatchManager.getInstance().hangUpVideo(info.channelId, info.userBase.userId)
            withContext(mainDispatcher) {
                clearState()
                view?.onRemoteHangup()
            }
        }
    }

    fun refuse() {
        this.execWorkUntilEnd(block = refuseAction(this))
    }

    /**
     * The host takes the incoming match: the ring and the refuse count-down stop, and the date
     * starts again, this time joining the call.
     */
    fun accept() {
        accepted = true
        // Release comes first so the ring stops and the waiting job is cancelled. Nulling the pool
        // lets a later initSoundPool build a fresh one instead of keeping the released one.
        releaseResources()
        soundPool = null
        start()
    }

    override fun onRemoteFrameRestart(uid: Long) {
        LogUtil.log("lihua", "onRemoteFramReStart")
    }

    override fun onRemoteFrameStop(uid: Long) {
        LogUtil.log("lihua", "onRemoteFrameStop")
    }

    /**
     * Builds the pool only once, with a single stream on the ring channel.
     */
    private fun initSoundPool() {
        if (soundPool == null) {
            soundPool = SoundPool(1, AudioManager.STREAM_RING, 0).apply {
                var ringId = load(context.assets.openFd("ring_in.mp3"), 1)
                // Loading is asynchronous, so play starts in the load callback. It only fires for
                // the ring sample and only while a view is attached, looping without end (-1) at
                // full volume.
                setOnLoadCompleteListener { soundPool, sampleId, status ->
                    if (ringId == sampleId && view != null) {
                        soundPool.play(ringId, 1f, 1f, 1, -1, 1f)
                    }
                }
            }
        }
    }

    /**
     * The first audio frame from any uid other than the local user starts the video call on the
     * view.
     */
    override fun onAudioFirstFrame(uid: Long) {
        LogUtil.log("lihua", uid.toString())
        if (uid != UserManager.getInstance().user.userId)
            view.startVideoCall()
    }

    override fun onJoinedSuccess(uid: Long) {

    }

    override fun onUserOff(uid: Long, offline: Boolean) {


    }

    override fun onExit(error: Int) {
    }

    override fun onUserOn(uid: Long) {
    }

    /**
     * Reloads the matched user through updateVideoDateUser off the main thread.
     */
    private fun updateUser(uid: Long) {
        this.launchExec(false, block = updateUserAction(this, uid))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: InviteUserNtfEvent) {
        LogUtil.log("lihua", event.user.userId.toString() + "  " + info.userBase?.userId + "  " + event.user.isOwnerFriend)
        // Only the matched user counts, and only when isOwnerFriend is exactly false; a null flag
        // shows nothing.
        if (event.user.userId == info.userBase?.userId) {
            if (event.user.isOwnerFriend == false) {
                view?.showLocalUser(event.user)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun quickChargeEvent(event: VideoQuickChargeEvent) {
        // A quick-charge event ends the date outright.
        view?.finishDate()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserChangeEvent) {
        // Reloads when the changed-user batch includes the matched user.
        if (event.userIds.contains(info.userBase.userId)) {
            updateUser(info.userBase.userId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MatchVideoHangupEvent) {
        view?.onRemoteHangup()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: McnVideoChargeEvent) {
        LogUtil.log("oscar_videomatch", "receive mcnVideoChargeEvent")
        val matchConfig = VideoMatchManager.getInstance().matchConfig
        // Setting this first removes the one-second wait from the timer loop in onVideoStart.
        mcnCharging = true
        this.launchUntilEnd(false) {
            try {
                // A failing hang-up is swallowed, so the count-down still runs.
                VideoMatchManager.getInstance().hangUpVideo(info.channelId, info.userBase.userId)
            } catch (e: Exception) {

            }
            // The count-down ends mcnCountDownTime seconds from now, e.g. 10 gives now + 10000 ms.
            val countEnd = matchConfig.mcnCountDownTime * 1000 + SystemClock.elapsedRealtime()
            val countDialog = withContext(mainDispatcher) {
                val dialog = VideoDateCountDialog(context)
                // Any dismissal, including the one at the end of the count-down, closes the date
                // through onRemoteHangup.
                dialog.setOnDismissListener {
                    LogUtil.log("oscar_videomatch", "close 1")
                    view?.onRemoteHangup()
                }
                dialog.setOnChargeListener {
                    LogUtil.log("oscar_videomatch", "charge")
                    LocalH5Provider.getInstance().openRecharge(context, "", "?from=43")
                }
                dialog
            }
            // With a count-down time of zero or less, no dialog is shown and the date closes at
            // once.
            if (countEnd <= SystemClock.elapsedRealtime()) {
                LogUtil.log("oscar_videomatch", "close 0")
                withContext(mainDispatcher) {
                    view?.onRemoteHangup()
                }
                return@launchUntilEnd
            }
            while (countEnd > SystemClock.elapsedRealtime()) {
                // Remaining time is in whole seconds, rounded down, with a fraction of the total.
                // For example, 7500 ms left of 10 s gives 7 and 0.7.
                val remainTime = ((countEnd - SystemClock.elapsedRealtime()) / 1000).toInt()
                withContext(mainDispatcher) {
                    countDialog.let {
                        it.updateCount(remainTime, remainTime * 1f / matchConfig.mcnCountDownTime)
                        // show is called on every tick, so the dialog appears on the first pass.
                        it.show()
                    }
                }
                delay(1000)
            }
            withContext(mainDispatcher, dismissAction(countDialog))
            LogUtil.log("oscar_videomatch", "dialog dismiss")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserBeFriendEvent) {
        if (event.ryIds.contains(info.userBase.ryId)) {
            // The applying flag means the local user sent the request; otherwise the other side
            // did.
            val resId = if (applyingFriend) R.string.video_date_befriend_apply else R.string.video_date_befriend_accpt
            ToastUtil.showToast(context.getString(resId, info.userBase.showRemarkName))
        }
    }

    fun applyFriend() {
        this.launchUntilEnd(false) {
            // The flag is set before the request, so a UserBeFriendEvent that arrives early
            // already sees it.
            applyingFriend = true
            ProviderFactory.getInstance().getFriendProvider().applyFriend(info.userBase.userId, "", 256)
        }
    }

    fun acceptFriend() {
        this.launchUntilEnd(false) {
            ProviderFactory.getInstance().getFriendProvider().acceptFriend(info.userBase.userId, 256)
        }
    }
}

/** start(): the start path of the date, in VideoDatePresenterStart.kt. */
private fun startAction(self: VideoDatePresenter): suspend CoroutineScope.(StorageContext) -> Unit = { storage ->
    startVideoDate(self, this, storage)
}

/** The matched user's profile changed: reload it, in VideoDatePresenterUpdateUser.kt. */
private fun updateUserAction(self: VideoDatePresenter, uid: Long): suspend CoroutineScope.(StorageContext) -> Unit = { storage ->
    updateVideoDateUser(self, uid, this, storage)
}

/** Shows where the matched user comes from, by their country id. */
private fun getFlagAction(self: VideoDatePresenter, userNation: Int): suspend CoroutineScope.(StorageContext) -> Unit = {
    val country = CountryManager.instance.countryMap[userNation]
    if (country != null) {
        // Nothing is shown for an unknown country id or a detached view.
        withContext(ExecPresenter.mainDispatcher) {
            self.getView()?.let { view ->
                view.showTip(self.context2.getString(R.string.video_date_from, country.name))
            }
        }
    }
}

/** With earphones plugged in the call leaves the loudspeaker, without them it goes back to it. */
private fun earphoneAction(isEarphoneConnected: Boolean): suspend CoroutineScope.(StorageContext) -> Unit = {
    VoiceEngineManager.getInstance().setEnableSpeakerphone(!isEarphoneConnected)
}

/** The incoming match was not taken: tell the server, leave the channel and close the date. */
private fun refuseAction(self: VideoDatePresenter): suspend CoroutineScope.(StorageContext) -> Unit = {
    val info = VideoMatchManager.getInstance().matchInfo
    if (info != null && info.userBase != null) {
        // The server is only told when a match with a user is still held; finishDate runs either
        // way.
        VideoMatchManager.getInstance().refuseMatch()
    }
    withContext(ExecPresenter.mainDispatcher) {
        self.getView()?.finishDate()
    }
}

/**
 * Wrapped as a lambda so withContext runs the dismissal on the main dispatcher.
 */
private fun dismissAction(dialog: VideoDateCountDialog): suspend CoroutineScope.() -> Unit = {
    dialog.dismiss()
}

/**
 * First step of start(): the local camera and the matched user are shown; the remote slot gets
 * the match's recorded clip when it comes with one (the date ends when the clip's time is up), or
 * the remote video when the call is already running.
 */
internal fun loadMatchVideo(view: VideoDateContract.View, self: VideoDatePresenter, storage: StorageContext) {
    val info = self.info
    view.onBindLocaleView(VoiceEngineManager.getInstance().createVideoView(storage.context))
    view.showMatchUser(info.userBase)
    // When neither branch applies, the remote slot is left unbound.
    if (!info.videoUrl.isNullOrEmpty() && info.playSecond > 0) {
        // A clip from an earlier start is released before the new one replaces it.
        self.fakeVideoView?.release()
        val clip = FakeVideoView(storage.context, info.videoUrl, info.playSecond.toInt(), onPlayEnd = {
            self.hangupNow()
        })
        self.fakeVideoView = clip
        view.onBindRemoveView(clip)
    } else if (VideoMatchManager.getInstance().voiceStatus != null) {
        view.onBindRemoveView(VoiceEngineManager.getInstance().createVideoView(info.userBase.userId))
    }
}

/**
 * Last step of start(), whatever the branch: once a call is running its timer shows, and the
 * matched user's country is looked up.
 */
internal fun finishStart(scope: CoroutineScope, self: VideoDatePresenter, storage: StorageContext) {
    // The timer only starts once a call is running; onVideoStart itself skips a second loop.
    if (VideoMatchManager.getInstance().voiceStatus != null) {
        self.onVideoStart()
    }
    // The country tip is requested on every pass through start.
    self.getFlag(self.info.userBase.nation)
}
