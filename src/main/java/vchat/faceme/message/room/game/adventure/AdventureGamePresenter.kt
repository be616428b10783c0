/*
 * Presenter for the adventure game screen of a voice room. It keeps a list of seat items built
 * from the room's seats and tracks which users are checked, and it pushes the seats, the adventure
 * config and the chosen count to the view on the main dispatcher. Each action runs through
 * launchUntilEnd with errorListener, which forwards failures to view.showError. The game config is
 * read again from RoomManager on each action and cached in gameConfig. Between attachView and
 * detachView, EventBus seat updates rebuild the list and keep earlier checks. startGame sends the
 * checked users and their positions to startAdventure.
 */
package vchat.faceme.message.room.game.adventure

import android.os.SystemClock
import com.kevin.core.http.net.exception.RestException
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vchat.common.event.RoomSeatUpdateEvent
import vchat.common.greendao.user.UserBase
import vchat.common.manager.LocalH5Provider
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.LocaleException
import vchat.common.voice.RoomGameConfig
import vchat.common.voice.manager.RoomManager
import kotlin.math.abs
import kotlin.math.min

class AdventureGamePresenter : AdventureGameContract.Presenter() {

    /**
     * Stays null until the first loadGameConfig call, so the first argument of launchUntilEnd is
     * true until a config has been loaded once.
     */
    private var gameConfig: RoomGameConfig? = null

    /**
     * Shared between background coroutines and main-thread callbacks; iteration and replacement
     * lock on the list itself.
     */
    private val seatFocusItems = mutableListOf<AdventureGameContract.SeatFocusItem>()

    private val errorListener = ErrorListener()

    private inner class ErrorListener : ExecPresenter.CoroutineScopeExcetionListener {
        override fun onException(source: Exception, error: LocaleException) {
            view?.showError(error)
        }
    }

    /**
     * Returns true for an empty list, so chooseAll treats "no seats" as all chosen.
     */
    private fun areAllChosen(): Boolean {
        synchronized(seatFocusItems) {
            seatFocusItems.forEach { item ->
                if (!item.checked) {
                    return false
                }
            }
        }
        return true
    }

    private fun countChosen(): Int {
        var count = 0
        synchronized(seatFocusItems) {
            seatFocusItems.forEach { item ->
                if (item.checked) {
                    count++
                }
            }
        }
        return count
    }

    private fun loadGameConfig(): RoomGameConfig {
        val config = RoomManager.getInstance().roomInfo.gameConfig
        gameConfig = config
        return config
    }

    /**
     * throttle pads the work to about 300 ms. selectAll checks every listed user; otherwise each
     * user keeps the checked state they had before.
     */
    private fun reloadSeats(throttle: Boolean, selectAll: Boolean) {
        // Passes true only when not throttling and no config has been cached yet.
        launchUntilEnd(!throttle && gameConfig == null, errorListener) { storage ->
            val start = SystemClock.elapsedRealtime()
            val roomInfo = RoomManager.getInstance().roomInfo
            val seats = roomInfo.seats
            val items = mutableListOf<AdventureGameContract.SeatFocusItem>()
            if (selectAll) {
                seats.forEach { item ->
                    val seat = item.user
                    // Skips empty seats, non-positive ids and the current user, so the list holds
                    // only other occupants.
                    if (seat != null && seat.userId > 0 && seat.userId != storage.uid) {
                        LogUtil.log("jdoe", seat.toString())
                        items.add(
                            AdventureGameContract.SeatFocusItem(
                                seat,
                                item.seatId,
                                true
                            )
                        )
                    }
                }
            } else {
                // Keyed by userId rather than seat, so a user who changes seats stays checked.
                val oldChecked = hashSetOf<Long>()
                synchronized(seatFocusItems) {
                    seatFocusItems.forEach { item ->
                        if (item.checked) {
                            oldChecked.add(item.user.userId)
                        }
                    }
                }
                seats.forEach { item ->
                    val seat = item.user
                    if (seat != null && seat.userId > 0 && seat.userId != storage.uid) {
                        LogUtil.log("jdoe", seat.toString())
                        items.add(
                            AdventureGameContract.SeatFocusItem(
                                seat,
                                item.seatId,
                                oldChecked.contains(seat.userId)
                            )
                        )
                    }
                }
            }
            // Replaces the contents in one locked step so readers never see a half-built list.
            synchronized(seatFocusItems) {
                seatFocusItems.clear()
                seatFocusItems.addAll(items)
            }
            // When throttling, block until at least 300 ms have passed since start
            fun throwOutThrottleTime() {
                // Worked example: if the work took 120 ms, sleep is -180 and the thread sleeps 180
                // ms; if it took 400 ms, nothing sleeps. min caps the wait at 300 ms and abs
                // guards against a negative difference.
                if (throttle) {
                    val past = abs(SystemClock.elapsedRealtime() - start)
                    val sleep = past - 300
                    if (sleep < 0) {
                        Thread.sleep(min(300L, -sleep))
                    }
                }
            }
            val count = countChosen()
            // The flag is stored before the config loads, so a later failure still counts as the
            // first entry and the dialog will not show again.
            val firstEnter = !storage.storage.getBoolean("open_adventure_dialog", false)
            if (firstEnter) {
                storage.storage.put("open_adventure_dialog", true)
            }
            try {
                val config = loadGameConfig()
                throwOutThrottleTime()
                withContext(mainDispatcher) {
                    view?.showSeats(items)
                    view?.updateAdventure(config.adventureConfig, count)
                    view?.setAllChosen(count == seatFocusItems.size)
                    if (firstEnter) {
                        view?.showAdventureDialog(config.adventureConfig)
                    }
                }
            } catch (e: Exception) {
                throwOutThrottleTime()
                withContext(mainDispatcher) {
                    view?.showSeats(items)
                    view?.setAllChosen(count == seatFocusItems.size)
                }
                throw e
            }
        }
    }

    /**
     * Inverts the whole list: if every item is checked, all are unchecked; otherwise all become
     * checked.
     */
    override fun chooseAll() {
        launchUntilEnd(gameConfig == null, errorListener) {
            val config = loadGameConfig()
            val allChosen = areAllChosen()
            synchronized(seatFocusItems) {
                seatFocusItems.forEach { item ->
                    item.checked = !allChosen
                }
            }
            val count = countChosen()
            withContext(mainDispatcher) {
                view?.notifySeatsChanged()
                view?.updateAdventure(config.adventureConfig, count)
                view?.setAllChosen(count == seatFocusItems.size)
            }
        }
    }

    override fun onItemClick(item: AdventureGameContract.SeatFocusItem) {
        launchUntilEnd(gameConfig == null, errorListener) {
            val config = loadGameConfig()
            // Toggles the item that was passed in, which belongs to seatFocusItems, so the count
            // below includes the change.
            item.checked = !item.checked
            val count = countChosen()
            withContext(mainDispatcher) {
                view?.notifySeatsChanged()
                view?.updateAdventure(config.adventureConfig, count)
                view?.setAllChosen(count == seatFocusItems.size)
            }
        }
    }

    override fun refresh() {
        launchUntilEnd(gameConfig == null, errorListener) {
            val config = loadGameConfig()
            // Refreshes the adventure config held by the room, then redraws with the current
            // chosen count.
            config.adventureConfig.refresh()
            val count = countChosen()
            withContext(mainDispatcher) {
                view?.updateAdventure(config.adventureConfig, count)
                view?.setAllChosen(count == seatFocusItems.size)
            }
        }
    }

    override fun loadSeats(init: Boolean) {
        // init becomes the throttle flag, and every listed user starts checked.
        reloadSeats(init, true)
    }

    override fun startGame() {
        launchUntilEnd(true) { storage ->
            val config = loadGameConfig()
            val items = mutableListOf<Pair<UserBase, Int>>()
            synchronized(seatFocusItems) {
                seatFocusItems.forEach { item ->
                    if (item.checked) {
                        items.add(Pair(item.user, item.position))
                    }
                }
            }
            try {
                val adventure =
                    RoomManager.getInstance().roomInfo?.startAdventure(storage, config.adventureConfig, items)
                        ?: return@launchUntilEnd
                withContext(mainDispatcher) {
                    view?.onAdventureStarted(adventure)
                }
            } catch (e: RestException) {
                // For code 8024 the recharge page opens before the error is rethrown to the normal
                // error handling.
                if (e.code == 8024) {
                    LocalH5Provider.getInstance().openRecharge(context, "", "?from=18")
                }
                throw e
            }
        }
    }

    override fun attachView(view: AdventureGameContract.View?) {
        super.attachView(view)
        // Registers after the view is attached so seat events can reach it, and detachView
        // unregisters to match.
        EventBus.getDefault().register(this)
    }

    override fun detachView() {
        super.detachView()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun seatUpdateEvent(event: RoomSeatUpdateEvent?) {
        // Rebuilds without throttling and keeps users checked across seat changes.
        reloadSeats(false, false)
    }
}
