/*
 * Runs a timed "induce match" flow: simulated waiting and looking counters, then a walk through a
 * cached list of InduceMatch entries with an 80-step progress bar, ending with an InduceCallUser
 * handed to the view to call. The match list is stored as JSON in SPUtils under the current user
 * id and mirrored in the cache field. It expires once its save day is no longer today. The flags
 * running, looking and callPending, together with visible and ready, decide what tab, visibility
 * and readyToCall events do. Starting the static, countdown or looking job first cancels all four
 * stored jobs.
 */
package vchat.video.induce

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ScreenUtils
import com.kevin.core.utils.GsonUtil
import com.kevin.core.utils.LogUtil
import com.kevin.core.utils.TimeUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import vchat.common.agora.LocalPreviewManager
import vchat.common.analytics.Analytics
import vchat.common.entity.InduceCallUser
import vchat.common.entity.InduceMatch
import vchat.common.entity.ProductInfo
import vchat.common.entity.response.InduceMatchResponse
import vchat.common.manager.ConfigManager
import vchat.common.manager.UserManager
import vchat.common.manager.VipManager
import vchat.common.mvp.ExecPresenter
import vchat.common.provider.ProviderFactory

class InduceMatchPresenter : InduceMatchContract.Presenter() {
    var running = false
    var looking = false
    /**
     * start(), resumeIfVip() and startCallFlow() clear this flag; while it is set, visibility
     * changes and onPreviewPause hide or stop the local preview.
     */
    var callPending = false
    var productInfo: ProductInfo? = null
    /**
     * flushPendingCall, reset and restartAndCall clear this, so one assigned user is handed to the
     * view at most once through flushPendingCall.
     */
    var callUser: InduceCallUser? = null

    private var ready: Boolean = false

    /**
     * trackMatchStart, beginCall and resumeIfVip reset this to 0.
     */
    var callCount = 0;

    private var staticJob: Job? = null
    private var countDownJob: Job? = null
    private var lookingJob: Job? = null
    private var runningJob: Job? = null

    internal var vipInfo: VipManager.VipInfo? = null

    internal var cache: Data? = null
    private var cacheKey = "induce_match_cache"

    private var visible: Boolean = true

    /**
     * Only read in log messages here.
     */
    private var session: Int = -1000

    class Data {
        var currentIndex: Int = -1
        var list: List<InduceMatch>? = null
        // 保存时间
        var saveTime: Long = 0

        /**
         * True whenever saveTime falls on a day other than today, so a list saved late in the
         * evening expires at the next day change. A saveTime of 0 always counts as expired.
         */
        val isExpired: Boolean
            get() {
                return !com.blankj.utilcode.util.TimeUtils.isToday(saveTime)
            }

        override fun toString(): String {
            return "Data(saveTime=$saveTime, currentIndex=$currentIndex, list=$list)"
        }
    }

    /**
     * The store is an SPUtils instance named by the current user's id, so each user id keeps its
     * own cache. When getString gives null, the result is null.
     */
    internal fun loadCache() = SPUtils.getInstance(UserManager.getInstance().user.userId.toString())
        .getString(cacheKey)?.let {
            GsonUtil.fromJson(it, Data::class.java)
        }

    internal fun saveCache(data: Data) {
        val json = GsonUtil.toJson(data)
        SPUtils.getInstance(UserManager.getInstance().user.userId.toString())
            .put(cacheKey, json)
    }

    fun canCall(): Boolean {
        LogUtil.debug("kevin_induce", "${ready} ${visible} ${callUser}")
        // All three must hold: markReady has run since the last reset, the view is visible, and a
        // call user is waiting.
        return ready && visible && callUser != null
    }

    private fun cancelAllJobs() {
        staticJob?.cancel()
        countDownJob?.cancel()
        lookingJob?.cancel()
        runningJob?.cancel()
    }

    /**
     * Becoming visible with a pending call hides the preview and resumes only for a VIP. Becoming
     * hidden ends a running round, which restarts the flow through start(), and stops the preview
     * if a call is pending.
     */
    override fun onVisibleChanged(visible: Boolean) {
        this.visible = visible
        if (visible) {
            if (callPending) {
                hidePreview()
                resumeIfVip()
            }
        } else {
            if (running) {
                exitRunning()
            }
            if (callPending) {
                stopPreviewSession()
            }
        }
    }

    internal fun setCallStatus(callStatus: Boolean) {
        ProviderFactory.getInstance().videoServiceProvider.setCallStatus(callStatus)
    }

    override fun markReady() {
        ready = true
    }

    override fun leaveTab() {
        LogUtil.debug("kevin_induce", "leaveTab")
        setCallStatus(false)
        if (running) {
            exitRunning()
        }
        if (looking) {
            // 离开页面停止寻找
            lookingJob?.cancel()
            LogUtil.debug("kevin_induce", "leaveTab start")
            start()
        }
        if (callPending) {
            stopPreviewSession()
        }
    }

    override fun reset() {
        callUser = null
        ready = false
    }

    override fun readyToCall() {
        // The progress bar job is stopped and the video released before the request, so nextUser
        // is not triggered meanwhile. With a null cache nothing is requested.
        cancelRunning()
        if (cache != null) {
            LogUtil.debug("kevin_induce", "请求")
            launchUntilEnd(false) {
                InduceMatchPresenterReadyToCall(this@InduceMatchPresenter).execute(this, it)
            }
        } else {
            LogUtil.debug("kevin_induce", "cache 空的")
        }
    }

    override fun startLookingNow() {
        setCallStatus(true)
        launchUntilEnd {
            InduceMatchPresenterStartLooking(this@InduceMatchPresenter)(this, it)
        }
    }

    override fun start() {
        callPending = false
        setCallStatus(false)
        launchUntilEnd(false) {
            InduceMatchPresenterStart(this@InduceMatchPresenter)(this, it)
        }
    }

    internal fun checkCallInfo() {
        launchUntilEnd(true) {
            with(CheckCallInfoCoroutine(this@InduceMatchPresenter)) { invoke(it) }
        }
    }

    fun onTrackMatch() {
        trackMatchStart()
    }

    /**
     * Gives true when the list is missing, when every entry has been shown, or when the VIP or
     * free quota is used up. With a list of 10, a free count of 3 and a non-VIP user, index 2
     * gives 2 >= 2, which is true, and index 1 gives false. A null vipInfo also gives true.
     */
    internal fun hasNoMoreMatches(data: Data): Boolean {
        val freeCount =  ConfigManager.getInstance().config.commonConfig.hiyoo_new_video_match_free_count
        val vipCount =  ConfigManager.getInstance().config.commonConfig.hiyoo_new_video_match_vip_count
        data.list?.let {
            // 所有人都看完
            if (data.currentIndex >= it.size - 1) {
                return true
            }
        } ?: return true
        // vip没获取到
        vipInfo?.let {
            if (it.isVip) {
                if (data.currentIndex >= vipCount - 1) {
                    return true
                }
            } else {
                if (data.currentIndex >= freeCount - 1) {
                    return true
                }
            }
        } ?: return true
        return false
    }

    /**
     * Order matters here. The progress job is cancelled and running is cleared before start(),
     * which also clears callPending. Only then are the preview, animation and video released in a
     * separate job.
     */
    override fun exitRunning() {
        trackMatchStart()
        runningJob?.cancel()
        running = false
        setCallStatus(false)
        LogUtil.debug("kevin_induce", "exitRunning start")
        start()
        launchUntilEnd(false) {
            stopPreviewSession()
            withContext(ExecPresenter.mainDispatcher) {
                view?.stopLookingAnimation()
                view?.releaseVideo()
            }
        }
    }

    /**
     * Besides sending the show event, this resets callCount so the next round counts from zero.
     */
    private fun trackMatchStart() {
        Analytics.instance.trackShow("804");
        callCount = 0
    }

    private fun hidePreview() {
        LocalPreviewManager.getInstance().enablePreview(false)
        view?.clearLocalPreview()
    }

    override fun flushPendingCall() {
        if (canCall()) {
            // canCall() has just checked that callUser is non-null.
            view?.callUser(callUser!!)
            callUser = null
        }
    }

    override fun onPreviewPause() {
        if (callPending) {
            hidePreview()
        }
    }

    internal fun stopPreviewSession() {
        LogUtil.debug("kevin_induce", "stop preview session:${session}")
        LocalPreviewManager.getInstance().stopPreview()
    }

    override fun detachView() {
        super.detachView()
        cancelAllJobs()
    }

    override fun isRunning(): Boolean {
        return running
    }

    fun cancelRunning() {
        runningJob?.cancel()
        view?.releaseVideo()
    }

    override fun updateVipInfo(vipInfo: VipManager.VipInfo) {
        this.vipInfo = vipInfo
    }

    /**
     * Index -1 sits before the first entry. For an empty list, hasNoMoreMatches sees -1 >= -1 and
     * reports no more matches.
     */
    internal fun cacheResponse(response: InduceMatchResponse) = Data().apply {
        currentIndex = -1
        list = response.list
        saveTime = System.currentTimeMillis()
        saveCache(this)
    }.also {
        cache = it
    }

    internal fun currentMatchOf(): InduceMatch {
        // Needs a cache with a list and currentIndex in 0 until size. Any other index throws.
        return cache!!.list!![cache!!.currentIndex]
    }

    /**
     * The counter starts at 100–1000. 38 steps of 150–250 add 5700–9500 over about 5 s (250 ms +
     * 38 × 125 ms). It then jumps to 9000–10000, and every 2 s it shows that end value plus or
     * minus 1–100. Because currentProgress is not changed in the loop, the jitter never
     * accumulates.
     */
    internal fun startStatic() {
        // pre progress
        var currentProgress = (100..1000).random()
        val endProgress = (9000..10000).random()
        cancelAllJobs()
        staticJob = launchUntilEnd(false) {
            withContext(ExecPresenter.mainDispatcher) {
                view?.updateWaitingCount(currentProgress)
            }
            delay(125)
            delay(125)
            // start step first
            for (i in 1..38) {
                currentProgress += (150..250).random()
                withContext(ExecPresenter.mainDispatcher) {
                    view?.updateWaitingCount(currentProgress)
                }
                delay(125)
            }
            // set end progress
            currentProgress = endProgress
            withContext(ExecPresenter.mainDispatcher) {
                view?.updateWaitingCount(currentProgress)
            }
            delay(2000)
            while (true) {
                val offset = (1..100).random()
                if ((1..2).random() == 1) {
                    // add
                    withContext(ExecPresenter.mainDispatcher) {
                        view?.updateWaitingCount(currentProgress + offset)
                    }
                } else {
                    // minus
                    withContext(ExecPresenter.mainDispatcher) {
                        view?.updateWaitingCount(currentProgress - offset)
                    }
                }
                delay(2000)
            }
        }
    }

    /**
     * Midnight is read once, and currentTime advances by 1000 per tick instead of being read
     * again. With 1500 ms left, the view shows 1500, then 500. On the next tick the interval is
     * -500, so the cache is cleared and start() runs.
     */
    internal fun startCountDown() {
        cancelAllJobs()
        // count down until the cached matches expire
        countDownJob =
            launchUntilEnd(false) {
                val midnight = TimeUtils.getMidnightMillis()
                var currentTime = System.currentTimeMillis()
                while (true) {
                    val interval = midnight - currentTime
                    if (interval <= 0) {
                        // time is up: drop the cache and start again
                        clearCache()
                        LogUtil.debug("kevin_induce", "startCountDownRunning start")
                        start()
                        break
                    } else {
                        val string = TimeUtils.formatClock(interval)
                        withContext(ExecPresenter.mainDispatcher) {
                            view?.updateCountdownTime(string)
                        }
                    }
                    delay(1000)
                    currentTime += 1000
                }
            }
    }

    /**
     * 80 steps of 125 ms take 10 s. For a width of 1080, eachMove is 13.5, so positions go 1066,
     * 1053 … 0, and then the next match is requested.
     */
    override fun startRunning() {
        runningJob = launchUntilEnd(false) {
            val screenWidth = ScreenUtils.getScreenWidth()
            val eachMove = screenWidth * 1f / 80;
            for (i in 1..80) {
                val nextPosition = screenWidth - eachMove * i
                withContext(ExecPresenter.mainDispatcher) {
                    view?.updateProgressBar(nextPosition.toLong())
                }
                delay(125);
            }
            nextUser()
        }
    }

    /**
     * 15 steps of 0–60 stay at or below 900 before the jump to the random 900–1000 end value. This
     * takes about 3.2 s before beginCall runs on the main dispatcher.
     */
    internal fun startLooking() {
        // 随机
        val endProgress = (900..1000).random()
        var currentProgress = 0
        looking = true
        cancelAllJobs()
        lookingJob = launchUntilEnd(false) {
            withContext(ExecPresenter.mainDispatcher) {
                view?.updateLookingCount(currentProgress)
            }
            delay(200);
            for (i in 1..15) {
                currentProgress += (0..60).random()
                withContext(ExecPresenter.mainDispatcher) {
                    view?.updateLookingCount(currentProgress)
                }
                delay(200);
            }
            withContext(ExecPresenter.mainDispatcher) {
                view?.updateLookingCount(endProgress)
                beginCall()
            }
            looking = false
        }
    }

    /**
     * Runs on the main dispatcher from startLooking. It marks the round as running and resets
     * callCount before the first match is requested.
     */
    private fun beginCall() {
        view?.stopLookingAnimation()
        running = true
        setCallStatus(true)
        callCount = 0
        nextUser()
    }

    /**
     * This overload only logs and launches a job. The work happens in the two-argument nextUser
     * called inside it.
     */
    internal fun nextUser() {
        LogUtil.info("kevin_induce", "next girl session:${session}")
        launchUntilEnd(false) {
            nextUser(this, it)
        }
    }

    /**
     * Both the in-memory copy and the stored JSON are dropped, so loadCache returns null
     * afterwards.
     */
    internal fun clearCache() {
        cache = null;
        com.blankj.utilcode.util.SPUtils.getInstance(UserManager.getInstance().user.userId.toString())
            .remove(cacheKey)
    }

    internal fun restartAndCall(user: InduceCallUser) {
        // Clearing callUser first stops flushPendingCall from calling the same user again while
        // this direct call proceeds.
        callUser = null
        setCallStatus(false)
        LogUtil.debug("kevin_induce", "reStartAndCall")
        start()
        launchUntilEnd(false) {
            LocalPreviewManager.getInstance().resetPreview()
            withContext(ExecPresenter.mainDispatcher) {
                view?.stopLookingAnimation()
                view?.releaseVideo()
            }
            withContext(ExecPresenter.mainDispatcher) {
                view?.callUser(user)
            }
        }
    }

    /**
     * A pending call stays pending when the view is hidden, vipInfo is unknown, or the user is not
     * a VIP.
     */
    override fun resumeIfVip() {
        if (callPending && visible) {
            if (vipInfo != null && vipInfo!!.isVip) {
                running = true
                callPending = false
                setCallStatus(true)
                callCount = 0
                nextUser()
            }
        }
    }

    /**
     * Unlike resumeIfVip, this has no VIP or visibility check and leaves callCount as it is.
     */
    override fun startCallFlow() {
        running = true
        callPending = false
        setCallStatus(true)
        nextUser()

    }
}
