/*
 * Drives LiveRoomActivity for the show joined through LiveShowManager. bindShow shows the host's
 * video and price, then starts a coroutine in timerJob. That coroutine charges a viewer one minute
 * at a time and sends the view a tick each second. timerJob is cancelled before every rebind,
 * next-page load, LiveShowEvent and release, so at most one counting loop runs. balance is written
 * by both loadVip and the charge loop, and it is passed to the view with each state change.
 */
package vchat.video.live

import com.kevin.core.http.net.RestClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vchat.common.agora.VoiceEngineManager
import vchat.common.entity.LiveRoomInfo
import vchat.common.entity.response.LiveShowListResponse
import vchat.common.event.LiveShowEvent
import vchat.common.live.LiveShowManager
import vchat.common.manager.UserManager
import vchat.common.manager.VipManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.IExec
import vchat.common.mvp.LocaleException
import vchat.common.mvp.runAsync

/**
 * The live show joined through LiveShowManager: the host's video, and for a viewer the price of
 * each minute, paid (LiveCharge) when the paid time runs out; the call ends when a minute cannot
 * be paid. When the host ends the show, the next show is entered if auto play is on.
 */
class LiveRoomPresenter : VideoLiveShowContract.Presenter() {

    private var autoPlay = false
    private var timerJob: Job? = null
    private var balance = 0L

    override fun attachView(view: VideoLiveShowContract.View?) {
        super.attachView(view)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveShowEvent) {
        // The host ended the show, so the counting for it stops before moving on or showing the
        // ended state.
        timerJob?.cancel()
        if (autoPlay) {
            loadNextPage()
        } else {
            view?.onHostLeft()
        }
    }

    override fun loadVip() {
        launchExec(false) {
            val info = VipManager.getInstance().fetchVipInfo()
            balance = info.balance
            withContext(ExecPresenter.mainDispatcher) {
                view?.onBalanceChanged(info.balance)
            }
        }
    }

    override fun loadInitial() {
        // With no show joined there is nothing to bind, so the view is told the list is empty and
        // leaves.
        if (!LiveShowManager.getInstance().isInChat()) {
            view?.showEmpty()
            return
        }
        bindShow()
    }

    /** The next show after the current one (GetLives from its room id); none left shows empty. */
    override fun loadNextPage() {
        timerJob?.cancel()
        launchExec(true) {
            val manager = LiveShowManager.getInstance()
            val response = RestClient.builder()
                .url("/xchat/user/userApi/GetLives")
                .params("last_id", manager.getRoomId())
                .build(LiveShowListResponse::class.java)
                .execute()
            // The current room is skipped in case the list still returns it. With hosts [A
            // (current), B] the next show is B; with [A] alone, none is left.
            val next: LiveRoomInfo? = response.hosts.firstOrNull { it.roomId != manager.getRoomId() }
            if (next == null) {
                withContext(ExecPresenter.mainDispatcher) {
                    view?.showEmpty()
                }
                return@launchExec
            }
            // Switches the manager to the new room before bindShow reads its creator, price and
            // room id on the main thread.
            manager.prepareRoom(next.roomId)
            withContext(ExecPresenter.mainDispatcher) {
                bindShow()
                view?.onRefreshDone()
            }
        }
    }

    override fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    /** Leaves the show; a host ends it. Runs on after the page is gone. */
    override fun release() {
        timerJob?.cancel()
        // The exit runs in the background with empty result handlers, so closing the page does not
        // wait for it and a failure is not shown.
        runAsync(object : IExec<Boolean> {
            override fun doInBackground(): Boolean {
                LiveShowManager.getInstance().exitShow()
                return true
            }

            override fun onSuccess(result: Boolean) {
            }

            override fun onError(e: LocaleException) {
            }
        })
    }

    /** Shows the current show's host and price, then counts: a viewer pays minute by minute. */
    private fun bindShow() {
        val manager = LiveShowManager.getInstance()
        val hostId = manager.getCreatorId()
        val viewer = hostId != UserManager.getInstance().user.userId
        view?.onBindMaster(VoiceEngineManager.getInstance().createVideoView(hostId))
        view?.onPriceLoaded(manager.getPrice().toLong())
        timerJob?.cancel()
        timerJob = launchExec(false) {
            val room = RestClient.builder()
                .url("/xchat/user/userApi/GetLive")
                .params("creator_id", hostId)
                .build(LiveRoomInfo::class.java)
                .execute()
            withContext(ExecPresenter.mainDispatcher) {
                view?.onCallStateChanged(true, room.creator, 0, balance)
            }
            val start = System.currentTimeMillis()
            // paidUntil starts at the start time, so a viewer's first pass through the loop
            // charges the first minute at once.
            var paidUntil = start
            while (true) {
                val now = System.currentTimeMillis()
                // Example: if the show starts at 0 ms, the charge at 0 moves paidUntil to 60000.
                // Passes from 1000 to 59000 only tick, and the first pass at 60000 or later
                // charges the next minute.
                if (viewer && now >= paidUntil) {
                    try {
                        balance = RestClient.builder()
                            .url("/xchat/user/userApi/LiveCharge")
                            .params("room_id", manager.getRoomId())
                            .build(LiveCharge::class.java)
                            .execute().balance
                    } catch (e: Exception) {
                        withContext(ExecPresenter.mainDispatcher) {
                            view?.onCallStateChanged(false, room.creator, (now - start) / 1000, balance)
                        }
                        // The failure is reported to the view first (the page leaves on false),
                        // then rethrown so the loop ends.
                        throw e
                    }
                    paidUntil += 60_000
                    withContext(ExecPresenter.mainDispatcher) {
                        view?.onBalanceChanged(balance)
                    }
                }
                withContext(ExecPresenter.mainDispatcher) {
                    // Integer division drops the fraction: at 75500 ms elapsed and 44500 ms paid
                    // time left, the view gets 75 and 44.
                    view?.onTimerTick((now - start) / 1000, if (viewer) (paidUntil - now) / 1000 else 0)
                }
                // delay and withContext are cancellable suspension points, so cancelling timerJob
                // ends this endless loop at the next one.
                delay(1000)
            }
        }
    }

    /** Answer of LiveCharge: the balance left after the minute. */
    private class LiveCharge(val balance: Long = 0)
}
