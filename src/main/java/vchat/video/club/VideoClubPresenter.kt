/*
 * Drives a night-club video room screen: it tracks the current guest, how much paid time the guest
 * has left and the viewer's diamond balance, and pushes each change to the view. Room events
 * arrive through EventBus and onEvent routes them to handlers that change the shared roomData.
 * EventBus registration happens in attachView and is undone in onDestroy. Guest joins and leaves
 * run under one mutex, and each one restarts a one-second countdown. When time runs out, the
 * countdown shows an end mask and a dialog until extended time clears them. Payment events,
 * setWaiting and setPageVisible together decide when navigateIfReady leaves for a matching or
 * waiting page.
 */
package vchat.video.club

import android.view.View

import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.kevin.core.http.net.ServerTimeManager
import com.kevin.core.utils.LogUtil

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import vchat.common.agora.VoiceEngineManager
import vchat.common.event.NightClubEvent
import vchat.common.greendao.user.UserBase
import vchat.common.live.NightClubManager
import vchat.common.manager.UserManager
import vchat.common.manager.VipChangeEvent
import vchat.common.manager.VipManager
import vchat.common.mvp.ExecPresenter
import vchat.common.widget.ToastUtils
import vchat.common.widget.dialog.DialogBtnListener
import vchat.common.widget.dialog.TipsDialog
import vchat.video.R
import vchat.video.date.FakeVideoView

class VideoClubPresenter : VideoClubContract.Presenter() {
    private var ready = false
    /**
     * Set by leaveAndStopPreview; leaveOrStopPreview then clears the manager's room info before
     * closing the page.
     */
    private var previewing = false
    /**
     * Only onPayEvent assigns this, after a recharge or a fresh VIP upgrade; it is one of the
     * three conditions navigateIfReady needs.
     */
    private var charged = false
    /**
     * Set through setWaiting and cleared after navigateIfReady acts, so a later payment event does
     * not navigate twice.
     */
    private var waiting = false
    private var pageVisible = false   // 页面是否在前台
    /**
     * Local diamond balance. loadDiamonds and onPayEvent fill it, deductDiamonds lowers it, and
     * hasEnoughDiamonds compares it with the room price.
     */
    private var diamonds = 0L
    /**
     * Room state shared by the handlers; each one checks it for null and does nothing while it is
     * unset.
     */
    internal var roomData: Data? = null
    internal var previewUid: Int = 0
    internal var fakeVideoView: FakeVideoView? = null
    private var tipsDialog: TipsDialog? = null
    /**
     * The single countdown coroutine. startCount cancels the previous one before launching a new
     * one, and leaveRoom cancels it when the room has a video URL.
     */
    internal var countJob: Job? = null
    /**
     * Serializes guest joins, guest leaves and the countdown's one-time end flag, so these changes
     * to roomData.guest do not interleave across coroutines.
     */
    internal val mutex = Mutex()

    override fun start() {
        launchExec(false) { storageContext ->
            ready = false
            val data = createRoomData()
            // The room creator fills the guest slot until a real guest joins.
            withContext(mainDispatcher) {
                view?.showGuest(data.master, "", 0)
            }
            start(this, storageContext)
        }
    }


    /**
     * Picks the guest time allowance: 0 seconds when the target is the creator, the video length
     * when a video URL exists, and otherwise the configured experience duration. Creator, room id
     * and price come from the same roomInfo and config in all three cases.
     */
    internal fun createRoomData(): Data {
        LogUtil.i("leo_videoclub","roomInfo:${NightClubManager.getInstance().roomInfo.toString()}")
        return when {
            NightClubManager.getInstance().isTargetCreator() -> {
               Data(
                    (NightClubManager.getInstance().roomInfo.creator),
                    NightClubManager.getInstance().roomInfo.roomId,
                    NightClubManager.getInstance().config.priceStage,
                    0
                )
            }
            NightClubManager.getInstance().hasVideoUrl() -> {
                Data(
                    (NightClubManager.getInstance().roomInfo.creator),
                    NightClubManager.getInstance().roomInfo.roomId,
                    NightClubManager.getInstance().config.priceStage,
                    NightClubManager.getInstance().videoDuration
                )
            }
            else -> {
                Data(
                    (NightClubManager.getInstance().roomInfo.creator),
                    NightClubManager.getInstance().roomInfo.roomId,
                    NightClubManager.getInstance().config.priceStage,
                    NightClubManager.getInstance().config.experienceDuration
                )
            }
        }

    }

    private fun exitRoom(g: Boolean) {
        // The flag is passed to leaveRoom as the force choice and, negated, to launchExec. The
        // page closes only after leaveRoom returns on this coroutine.
        launchExec(!g) {
            LogUtil.d("haoran", "$g start")
            leaveRoom(g)
            withContext(mainDispatcher) {
                view?.closePage()
            }
            LogUtil.d("haoran", "$g finish")

        }.let {
            LogUtil.d("haoran", it.toString())
        }
    }

    private fun leaveRoom(force: Boolean) {
        val night = NightClubManager.getInstance()
        // In video mode the countdown stops first and the watched seconds are reported; force has
        // no effect in this branch.
        if (night.hasVideoUrl()) {
            countJob?.cancel()
            night.quitAfterVideo(getElapsedSeconds())
        } else {
            if (force) {
                night.forceQuit()
            } else {
                night.leaveRoom()
            }
        }
    }

    override fun leaveOrStopPreview() {
        if (previewing) {
            NightClubManager.getInstance().clearRoomInfo()
            view?.closePage()
        } else {
            view?.closePage()
        }
    }

    // === EventBus 事件 ===
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPayEvent(event: VipChangeEvent) {
        val diamondm = event.info
        // The balance is refreshed from every VIP change event, whether or not it counts as a
        // payment.
        diamonds = diamondm.balance
        // show is true only when an old VIP record exists and was not VIP; combined with
        // event.info.isVip it detects a fresh upgrade.
        val pack = event.oldVipInfo
        val show = pack != null
                && !pack.isVip

        if (event.isVipRecharge || event.isDiamondRecharge) {
            charged = true
            navigateIfReady()
        } else if (show && event.info.isVip) {
            charged = true
            navigateIfReady()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NightClubEvent) {
        LogUtil.d(
            "haoran",
            "onEvent ${event.type} ${event.relativeUser} ${event.gift}${event.fromUserId}"
        )
        try {
            // Types 0, 1, 2, 3 and 5 are handled and any other type is ignored. An exception from
            // a handler is logged here instead of propagating to EventBus.
            when (event.type) {
                0 -> {
                    onSelfExit()
                }
                1 -> {
                    onUserIn(event.relativeUser, event.time)
                }
                2 -> {
                    onUserOut(event.relativeUser)
                }
                3 -> {
                    onGiftSent(event.fromUser.userId, event.gift.gitfName, event.gift.giftPrice)
                }
                5 -> {
                    onCoinGift(event.fromUserId, event.coin)
                }
            }

        } catch (e: Exception) {
            LogUtil.e("haoran", "catch", e)
        }
    }

    private fun onSelfExit() {
        exitRoom(true)
    }

    internal fun onUserIn(h: UserBase, r: Long?) {
        LogUtil.d("haoran", "onUserIn $h")
        // The room creator is shown as master, not as guest, so a join by the creator is dropped.
        if (h.userId == roomData?.master?.userId) {
            LogUtil.d("haoran", "onUserIn 过滤掉")
            return
        }
        launchExec(false) {
            mutex.withLock {
                notifyGuestIn(h, r)
            }
        }
    }

    private fun onUserOut(h: UserBase) {
        LogUtil.d("haoran", "onUserOut $h")
        // Only the current guest's leave matters. When that guest is the local user and the local
        // user is not the master, the event is dropped and the guest stays in roomData.
        if (h.userId == roomData?.guest?.user?.userId) {
            if (h.userId == UserManager.getInstance().user.userId) {
                roomData?.let {
                    if (!it.isMasterUser) {
                        LogUtil.d("leo_videoclub", "是我自己扣费失败离开了，过滤一下")
                        return
                    }
                }
            }

            launchExec(false) {
                mutex.withLock {
                    notifyGuestOut(h)
                }
            }
        } else {
            LogUtil.d("haoran", "onUserIn 过滤掉")
        }
    }

    private fun onGiftSent(from: Long, name: String, cost: Int) {
        LogUtil.d("haoran", "$from-$name-$cost-${roomData?.guest?.user?.userId}")
        roomData?.let { data ->
            val guest = data.guest
            if (guest != null && from == guest.user.userId) {
                view?.showGuest(guest.user, name, cost)
            }
            // Every gift cost is added to coins, but only the master's screen shows the total.
            data.coins += cost
            // 只对自己展示余额
            if (data.isMasterUser) {
                view?.showCoins(data.coins)
            }
        }
    }

    private fun onCoinGift(from: Long, coin: Int) {
        // Unlike onGiftSent, coin gifts are counted only on the master's side.
        roomData?.let { data ->
            if (data.isMasterUser) {
                data.coins += coin
                view?.showCoins(data.coins)
            }

            // A coin gift from anyone other than the local user adds 60 seconds through
            // extendGuestTime.
            if (from != UserManager.getInstance().user.userId) {
                data.extendGuestTime(60)
            }
        }
    }

    private suspend fun notifyGuestIn(user: UserBase, time: Long? = null) {
        LogUtil.d("haoran", "notifyGuestIn $user")
        roomData?.let { data ->
            val isNew = user.userId != data.guest?.user?.userId
            // An existing UserBase with a non-empty ryId is kept, so a repeat event lacking that
            // field does not replace it.
            var u = if (data.guest != null && data.guest!!.user.userId == user.userId && data.guest!!.user.ryId.isNotEmpty()) {
                data.guest!!.user
            } else {
                user
            }
            data.setGuest(u, ServerTimeManager.getInstance().serverTime)
            // A positive event time overrides the default end; it is in seconds, so 5000 becomes
            // 5,000,000 ms inside updateGuestTime.
            if(time != null && time > 0){
                data.updateGuestTime(time)
            }
            withContext(mainDispatcher) {
                view?.showEndMask(false)
                if (isNew) {
                    view?.showGuest(u, "", 0)
                    view?.showCoins(data.coins)
                    notifyGuestInLambda(data, u, u.userId == UserManager.getInstance().user.userId)
                }
            }
            // Restarting the countdown after each join makes it read the new guest's end time.
            startCount()
        }
    }

    private suspend fun notifyGuestOut(uid: UserBase) {

        roomData?.let { data ->
            val g = data.guest
            if (g != null && g.user.userId == uid.userId) {
                // With guest cleared, the restarted counter skips every tick until the next join.
                data.guest = null
                withContext(mainDispatcher) {
                    view?.showEndMask(true)
                    view?.showGuest(data.master, "", 0)
                }
                notifyGuestOutLambda(data, uid)
                startCount()
            }
        }
    }

    fun hasEnoughDiamonds(): Boolean {
        val data = roomData ?: return false
        // Example: a balance of 100 with priceStage 120 gives false; with no roomData the result
        // is always false.
        return diamonds >= data.priceStage
    }

    fun leaveAndStopPreview() {
        launchExec(false) {
            // Marks preview state so that leaveOrStopPreview will later clear room info.
            previewing = true
            VoiceEngineManager.getInstance().stopPreview(previewUid)
            val data = roomData
            val elapsed = getElapsedSeconds()
            NightClubManager.getInstance().quitAfterVideoKeepState(elapsed)
        }
    }

    override fun setWaiting(status: Boolean) {
        waiting = status
    }

    override fun setPageVisible(visible: Boolean) {
        pageVisible = visible
        if (visible) {
            navigateIfReady()
        }
    }

    fun navigateIfReady() {
        LogUtil.i(
            "leo_videoclub",
            " waiting:" + waiting
                    + " isCharged:" + charged
                    + " isPageVisible:" + pageVisible
        )
        // 只有“等待中 + 充值确认 + 页面可见”才跳转
        if (waiting && charged && pageVisible) {
            // 关键：根据是否存在视频地址，跳不同页面
            if (NightClubManager.getInstance().hasVideoUrl()) {
                // Clears room info before routing to auto-matching.
                NightClubManager.getInstance().clearRoomInfo()
                ARouter.getInstance().build("/contacts/match/night_matching")
                    .withBoolean("is_auto_match",true)
                    .navigation(getContext2())
            } else {
                val master = roomData?.master
                // With no master, nothing is routed, but the page still closes and waiting is
                // still cleared below.
                if( master == null){
                    LogUtil.i("leo_videoclub"," master 是空的")
                } else {
                    LogUtil.i("leo_videoclub"," master:$master")
                    NightClubManager.getInstance().setTargetUser(master)

                    ARouter.getInstance().build("/contacts/match/night_waiting").navigation(getContext2())
                }
            }

            view?.closePage()
            waiting = false
        }
    }


    fun deductDiamonds(price: Long) {
        // Only the local copy changes; the next loadDiamonds or pay event overwrites it.
        diamonds -= price
    }

    override fun addTime() {
        roomData?.let { data ->
            launchExec(false) {
                addTimeLambda(data)
            }
        }
    }

    internal suspend fun addTimeSync(data: Data, user: Boolean) {
        LogUtil.d("haoran", "扣费")
        // show is true only when the end prompt has already fired, because startCount sets
        // videoEnabled at expiry. Only then are the dialog and mask removed.
        val show = data.guest != null && data.guest!!.videoEnabled
        data.guest?.audioEnabled = false

        // Requests code 2 when user is true and 1 otherwise. The returned time is in seconds, and
        // updateGuestTime re-arms the end prompt if the new end is in the future.
        val info = NightClubManager.getInstance().extendTime(if (user) 2 else 1)
        data.updateGuestTime(info.time)
        ToastUtils.show(R.string.video_club_add_time_toast)

        if (show) {
            withContext(mainDispatcher) {
                tipsDialog?.dismiss()
                tipsDialog = null
                view?.showEndMask(false)
            }
        }
    }

    internal fun startCount() {
        countJob?.cancel()
        countJob = launchExec(false) {
            // Runs until cancelled; a tick with no room or guest just waits another second.
            while (true) {
                delay(1000)
                val data = roomData ?: continue
                val guest = data.guest ?: continue
                val time = ServerTimeManager.getInstance().serverTime

                // Exactly zero remaining counts as ended.
                if (guest.endTime - time > 0) {
                    withContext(mainDispatcher) {
                        view?.setCountV(strSecond(guest.endTime - time))
                    }
                    continue
                }

                // 时间用完后只提示一次，续费后由 addTimeSync 关闭提示
                val ended = mutex.withLock {
                    if (guest.videoEnabled) {
                        false
                    } else {
                        guest.videoEnabled = true
                        true
                    }
                }

                if (ended) {
                    withContext(mainDispatcher) {
                        view?.showEndMask(true)
                        // A dialog still showing from an earlier expiry is reused instead of
                        // stacking a second one.
                        if (tipsDialog == null || !tipsDialog!!.isShowing) {
                            val builder = TipsDialog.builder()
                            builder.setTitle(R.string.video_club_video_end_dialog_title)
                            builder.setConfirmText(R.string.video_club_dialog_enter)
                            builder.setConfirmListener(object : DialogBtnListener<TipsDialog> {
                                override fun onClick(dialog: TipsDialog, view: View): Boolean {
                                    return true
                                }
                            })
                            tipsDialog = builder.build(getContext2()) as TipsDialog
                            tipsDialog!!.setCanceledOnTouchOutside(false)
                            tipsDialog!!.show()
                        }
                    }
                }
            }
        }
    }

    override fun onExitClick() {
        // Only the master is asked to confirm; on confirm, and for everyone else directly, the
        // exit is non-forced.
        if (roomData?.isMasterUser == true) {
            val builder = TipsDialog.builder()
            builder.setTitle(R.string.video_club_exit_dialog_title)
            builder.setConfirmText(R.string.yes)

            builder.setConfirmListener(object : DialogBtnListener<TipsDialog> {
                override fun onClick(dialog: TipsDialog, view: View): Boolean {
                    exitRoom(false)
                    return false
                }
            })
            builder.build(getContext2()).show()
        } else {
            exitRoom(false)
        }
    }


    override fun loadDiamonds() {
        // compute calls fetchVipInfo and onResult applies the balance; a null result leaves
        // diamonds unchanged.
        execInternal(object : ExecPresenter.Exec<VipManager.VipInfo?>(false) {
            override fun compute(): VipManager.VipInfo? {
                return VipManager.getInstance().fetchVipInfo()
            }

            override fun onResult(info: VipManager.VipInfo?) {
                if (info != null) {
                    LogUtil.i("leo_videoclub", "剩余钻石" + info.balance)
                    diamonds = info.balance
                }
            }
        })
    }

    override fun coinList() {
        val data = roomData
        if (data != null) {
            launchExec(true) {
                coinListLambda(data)
            }
        }
    }

    /** Remaining milliseconds as "mm:ss", e.g. 65000 gives "01:05"; nothing left gives "00:00". */
    private fun strSecond(ms: Long): String {
        // Partial seconds round up: 64001 ms gives 65 seconds ("01:05"), and 1 ms shows "00:01".
        // Zero or negative gives 0.
        val seconds = if (ms > 0) (ms + 999) / 1000 else 0
        return String.format(java.util.Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    fun getElapsedSeconds(): Int {
        val start = roomData?.guest?.startTime
        return if (start != null) {
            ((ServerTimeManager.getInstance().serverTime - start) / 1000).toInt()
        } else 0
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun attachView(mView: VideoClubContract.View?) {
        super.attachView(mView)
        // Registration here pairs with the unregister in onDestroy, so events reach this presenter
        // only while a view is attached.
        EventBus.getDefault().register(this)
    }

    /**
     * Gson model of a coin list with its total; equals and hashCode cover both fields.
     */
    class CoinList {
        @SerializedName("list")
        var list: ArrayList<VideoClubContract.CoinItem>? = null

        @SerializedName("total_x_coin")
        var totalCoin = 0L

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CoinList) return false

            if (list != other.list) return false
            if (totalCoin != other.totalCoin) return false

            return true
        }

        override fun hashCode(): Int {
            // Kotlin's hashCode on a nullable value gives 0 for a null list.
            var result = list.hashCode()
            result = 31 * result + totalCoin.hashCode()
            return result
        }

        override fun toString(): String {
            return "CoinList(list=$list, total_x_coin=$totalCoin)"
        }


    }

    class Data(
        val master: UserBase,
        val roomId: Long,
        val priceStage: Long,
        val duration: Int,
    ) {
        /**
         * Fixed once at construction by comparing the master with the logged-in user.
         */
        val isMasterUser: Boolean
        var guest: Guest? = null
        var coins = 0L

        init {
            LogUtil.d("haoran", "${master.userId} ${roomId} $priceStage $duration")
            isMasterUser = master.userId == UserManager.getInstance().user.userId
        }

        fun setGuest(user: UserBase, l: Long) {
            // Example: l of 1,000,000 ms and duration 30 give endTime 1,030,000. Creator rooms
            // have duration 0, so the end equals the start and the first tick treats time as up
            // unless the join carried a time.
            guest = Guest(user, l, l + duration * 1000)
        }

        fun updateGuestTime(removeTime: Long) {
            val g = guest
            if (g != null) {
                // Seconds become milliseconds. videoEnabled is reset only when the new end is
                // still ahead, which re-arms the end prompt; a past end leaves the flag unchanged.
                g.endTime = removeTime * 1000
                if (g.endTime - ServerTimeManager.getInstance().serverTime > 0) {
                    g.videoEnabled = false
                }
            }
        }

        fun extendGuestTime(diff: Long) {
            val g = guest
            if (g != null) {
                // Extends from the later of the current end and now. With 20 s left, +60 gives 80
                // s; if time has already expired, the new end is 60 s from now.
                val time = ServerTimeManager.getInstance().serverTime.let { time ->
                    if (g.endTime - time > 0) {
                        g.endTime
                    } else {
                        time
                    }
                }

                g.endTime = time + diff * 1000

                if (g.endTime - ServerTimeManager.getInstance().serverTime > 0) {
                    g.videoEnabled = false
                }
            }
        }

        /**
         * Here videoEnabled marks that the end prompt for the current expiry has fired;
         * addTimeSync sets audioEnabled to false.
         */
        class Guest(
            val user: UserBase,
            val startTime: Long,
            var endTime: Long,
            var audioEnabled: Boolean = true,
            var videoEnabled: Boolean = false,
        )

    }

}
