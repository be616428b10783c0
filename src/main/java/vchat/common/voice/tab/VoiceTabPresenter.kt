/*
 * Presents a paged list of voice rooms and gates it by a time window from VoiceTimeManager: the
 * list is only requested while the cached time object reports in-room time. A main-thread Handler
 * loop polls that time object and calls fetchList when the in-room status flips. fetchList runs
 * every request kind, chosen by a status constant, in a coroutine serialised by listMutex.
 * RoomManager callbacks and EventBus time events feed the same paths to refresh the current-room
 * icon and row. attachView must run first to register both listeners, and detachView unregisters
 * them and stops the timer loop.
 */
package vchat.common.voice.tab

import android.os.Handler
import android.os.Message
import com.google.gson.annotations.SerializedName
import com.kevin.core.http.net.RestClient
import com.kevin.core.http.net.exception.RestException
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vchat.common.agora.VoiceTimeEvent
import vchat.common.agora.VoiceTimeManager
import vchat.common.manager.ConfigManager
import vchat.common.mvp.LocaleException
import vchat.common.voice.ResRoomInfo
import vchat.common.voice.RoomInfo
import vchat.common.voice.manager.RoomActionEnum
import vchat.common.voice.manager.RoomManager
import vchat.common.widget.ToastUtils
import kotlin.math.abs

/**
 * Receives RoomManager room actions only between attachView and detachView, because only those two
 * methods add and remove the listener.
 */
class VoiceTabPresenter : VoiceTabContract.Presenter(),
                          RoomManager.IRoomActionListener {

    companion object {

        /**
         * Request kinds for fetchList; each one decides whether the room list is loaded, whether
         * the time object is refetched first, or both.
         */
        private const val STATUS_NORMAL = 0

        private const val STATUS_REFRESH = 1

        private const val STATUS_LOAD_MORE = 2

        private const val STATUS_NOTIFY_UPDATE = 3

        private const val STATUS_REFRESH_TIME = 4

        private const val STATUS_NOTIFY_UPDATE_AND_TIME = 5

        private const val STATUS_FETCH_TIME = 6

        private const val STATUS_NOTIFY_UPDATE_WITH_TIME = 7

        private const val STATUS_NOTIFY_UPDATE_AND_ONLY_REFRESH = 8
        /**
         * Accent colours chosen by roomId modulo the array size, so a given room keeps its colour
         * across refreshes; for example roomId 14 gives index 14 % 6 = 2.
         */
        private val colors = arrayOf(
                0xFF13CD82,
                0xFFFF5A6F,
                0xFF416FFF,
                0xFF7146FF,
                0xFFFFAB3B,
                0xFF46BBFF
                                    )

    }

    /**
     * 当前时间状态管理工具
     */
    private val timeManager = VoiceTimeManager.instance

    /**
     * The no-argument Handler uses the looper of the thread that builds the presenter; every
     * message re-enters updateTimer, which reposts itself and forms a polling loop.
     */
    private val handler = object : Handler() {

        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            updateTimer()
        }
    }

    /**
     * 最后一次拉取列表时间，用于自动刷新
     */
    private var lastFetchTime = System.currentTimeMillis()

    /**
     * 锁
     */
    private val listMutex = Mutex()

    /**
     * 当前的页码
     */
    private var pageNum = 1

    /**
     * 时间状态 [timeManager]
     */
    private var timeObj: VoiceTimeManager.TimeObj? = null

    /**
     * 数据集合
     */
    private val items = arrayListOf<VoiceTabContract.Item>()

    /**
     * Last successful page response; its last_id is the cursor for the next load-more, and its
     * has_next is read by fetchList when it reports the load state.
     */
    private var lastResult: Res? = null

    /**
     * Null means no time object is known; setStatus reacts only when this value changes.
     */
    private var lastStatus: Boolean? = null

    /**
     * Set when fetchList starts and cleared after its locked section ends; refreshState and
     * onVisible start no new fetch while it is true.
     */
    private var fetching = false

    /**
     * 主线程更新定时器控件
     */
    private fun updateTimer() {

        // Reads the field once so every check below uses the same object.
        val obj = timeObj
        if (obj != null) {

            // Drops any pending tick so at most one timer message stays queued.
            handler.removeMessages(0)
            val message = handler.obtainMessage(0)

            val inRoomTime = obj.isInRoomTime

            // A flip between false and true here can start a list or time fetch through
            // onTimeStatusChange.
            setStatus(inRoomTime)

            if (inRoomTime) {

                // Waits until just past the next status change, capped at 5 s; for example a
                // change due in 2000 ms waits 2500 ms, and one due in 60000 ms waits 5000 ms.
                handler.sendMessageDelayed(
                        message,
                        (obj.getMillisUntilChange() + 500).coerceAtMost(5000)
                                          )

            } else {
                // Outside room time, the view's countdown is redrawn once a second.
                view?.updateTime(obj)
                handler.sendMessageDelayed(message, 1000)
            }

        } else {

            // With no time object, the status goes back to null and the loop stops; a later first
            // status then starts no fetch, because transitions from null are ignored.
            setStatus(null)

            handler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Shows the in-room icon only when RoomManager reports joined, not ready, and a non-null room;
     * the optional delay suspends the coroutine before the check.
     */
    private fun scheduleRoomIconCheck(delay: Long = 0) {

        launchExec(false) {

            if (delay > 0) {
                delay(delay)
            }

            val instance = RoomManager.getInstance()
            val roomInfo = instance.getRoomInfo()

            val inRoom = instance.isJoined() && !instance.isReady() && roomInfo != null

            withContext(mainDispatcher) {
                view?.updateVoiceIcon(inRoom, roomInfo)
            }
        }
    }

    /**
     * Synchronized so that background fetches and callers share one cached object. If fetchTimeObj
     * throws, the cached value stays unchanged, because the assignment is never reached.
     */
    @Synchronized
    fun getTimeObj(forceUpdate: Boolean): VoiceTimeManager.TimeObj {

        var obj = timeObj

        if (forceUpdate || obj == null) {
            obj = timeManager.fetchTimeObj()
        }

        timeObj = obj
        return obj
    }

    /**
     * 拉取列表
     */
    private fun fetchPage(
        isLoadMore: Boolean
                         ): kotlin.Pair<List<VoiceTabContract.Item>, Boolean> {

        // Load-more continues from the previous response's cursor and the next page; a refresh
        // restarts with cursor 0 and page 1.
        val lastId: Long = if (isLoadMore && lastResult != null) lastResult!!.last_id else 0
        val page: Int = if (isLoadMore) pageNum + 1 else 1

        val builder = RestClient.builder()
        builder.url("/xchat/voiceRoom/voiceRoomApi/GetVoiceRooms")
        builder.params("last_id", lastId)
        builder.params("page", page)
        val res = builder.build(Res::class.java).execute() as Res

        // Page number and last result change only after execute returns, so a failed request
        // leaves the paging position where it was.
        pageNum = page

        lastResult = res

        // Locked on the same list as syncListFromCurrentRoom; a refresh clears the old rows before
        // appending the new page.
        synchronized(items) {

            if (!isLoadMore) {
                items.clear()
            }

            items.addAll(toItems(res.voice_rooms))
        }

        // A has_next of 0 marks the last page.
        val noMore = res.has_next == 0

        // The caller gets a snapshot, so later changes to items do not reach the list the view
        // holds.
        val copy = ArrayList(items)
        return copy to noMore
    }

    /**
     * 数据包装
     */
    private fun toItems(infos: List<ResRoomInfo>): List<VoiceTabContract.Item> {

        // This local list shadows the items field.
        val items = arrayListOf<VoiceTabContract.Item>()

        val instance = RoomManager.getInstance()
        val roomInfo = instance.getRoomInfo()

        infos.forEach {

            // The joined room's row reuses RoomManager's own RoomInfo instead of the server copy,
            // so the row shows the live room state.
            if (roomInfo != null && it.roomId == roomInfo.roomId) {
                //当前的房间
                items.add(
                        VoiceTabContract.Item(roomInfo,
                                              colors[(roomInfo.roomId % colors.size).toInt()].toInt())
                         )
            } else {

                val info = it.toRoomInfo()

                val colorId = (it.roomId % colors.size).toInt()

                // A flag is true only when the server sends 1; null or any other value gives
                // false.
                info.primaryFlag = it.primaryFlag != null && it.primaryFlag == 1
                info.secondaryFlag = it.secondaryFlag != null && it.secondaryFlag == 1

                items.add(
                        VoiceTabContract.Item(
                                info,
                                colors[colorId].toInt()
                                             )
                         )
            }
        }

        return items
    }

    /**
     * The new status is stored before the callback, so a nested call sees the updated value.
     */
    private fun setStatus(status: Boolean?) {
        if (lastStatus != status) {
            val oldStatus = lastStatus
            lastStatus = status

            onTimeStatusChange(oldStatus, status)
        }
    }

    /**
     * 当时间状态发生变化时
     * false -> true 变为可加入房间状态，true -> false 变为不可加入房间状态，初始化没有状态时不处理
     */
    private fun onTimeStatusChange(oldStatus: Boolean?, newStatus: Boolean?) {

        LogUtil.log("jsmith", "onTimeChange<$oldStatus> <$newStatus>")

        timeObj?.logTimeWindow()

        // Both transitions use request kinds that refetch the time object along with the list.
        if (oldStatus == false && newStatus == true) {

            //变为可加入房间时间
            fetchList(STATUS_NOTIFY_UPDATE_AND_TIME)

        } else if (oldStatus == true && newStatus == false) {

            //变为不可加入房间时间
            fetchList(STATUS_REFRESH_TIME)
        }
    }

    /**
     * time is the number of milliseconds since the previous refreshState or onVisible call, and
     * only isListFresh reads it. Each request runs under listMutex, so requests run one at a time.
     */
    private fun fetchList(type: Int, time: Long? = null) {

        LogUtil.log("jsmith", "[pFetchList]" + type + " " + time)

        fetching = true

        launchExec(false) {

            val isLoadMore = type == STATUS_LOAD_MORE

            withMutex(isLoadMore) {

                //列表不为空，且距上次拉取未超过自动刷新间隔时，不重新拉取列表
                fun isListFresh(): Boolean = items.isNotEmpty() && (time == null ||
                        time <= ConfigManager.getInstance().config.commonConfig.voice_list_update_time * 1000)

                // Marks the branches that called notifyLoadEnd, so notifyLoadState is sent only
                // for those.
                var loaded = false

                try {

                    // The first part of the result is the page, or null when it is outside room
                    // time; a null result means there is nothing to show.
                    val result = when (type) {

                        STATUS_NORMAL -> if (!isListFresh()) {
                            notifyLoadEnd(isLoadMore)
                            loaded = true
                            loadListAndTime(isLoadMore, false)
                        } else {
                            null
                        }
                        STATUS_REFRESH,
                        STATUS_LOAD_MORE,
                        STATUS_NOTIFY_UPDATE -> {
                            notifyLoadEnd(isLoadMore)
                            loaded = true
                            loadListAndTime(isLoadMore, false)
                        }

                        STATUS_NOTIFY_UPDATE_AND_TIME,
                        STATUS_REFRESH_TIME -> {
                            notifyLoadEnd(isLoadMore)
                            loaded = true
                            loadListAndTime(isLoadMore, true)
                        }

                        // Only refreshes the cached time object and ignores any failure;
                        // updateTimer at the end picks up the new object.
                        STATUS_FETCH_TIME -> try {
                            getTimeObj(true)
                            null
                        } catch (e: Exception) {
                            null
                        }

                        // Yields a time-only result that goes to onShowTimeView; unlike
                        // FETCH_TIME, a failure here reaches onProxyError.
                        STATUS_NOTIFY_UPDATE_WITH_TIME -> {
                            null to getTimeObj(true)
                        }

                        // Refetches the time object, and loads the list only when it is in room
                        // time and the list is stale.
                        STATUS_NOTIFY_UPDATE_AND_ONLY_REFRESH -> try {
                            val obj = getTimeObj(true)
                            if (obj.isInRoomTime && !isListFresh()) {
                                notifyLoadEnd(isLoadMore)
                                loaded = true
                                loadListAndTime(isLoadMore, false)
                            } else {
                                null
                            }
                        } catch (e: Exception) {
                            null
                        }

                        else -> throw RuntimeException("这个是啥场景？？？")
                    }


                    if (result != null) {

                        withContext(mainDispatcher) {

                            val pair = result.first

                            if (pair != null) {
                                view?.showContent()
                                view?.setRoomList(pair.first.toMutableList())
                            } else {
                                //只更新时间
                                view?.onShowTimeView(result.second)
                            }
                        }
                    }

                } catch (e: Exception) {
                    // For a refresh, onProxyError also clears timeObj, which makes the next
                    // updateTimer stop the loop and reset the status.
                    onProxyError(isLoadMore, e)
                }

                // Sent even after an error, using has_next from the last successful page.
                if (loaded) {
                    withContext(mainDispatcher) {
                        notifyLoadState(isLoadMore, lastResult?.has_next == 0)
                    }
                }
            }

            // Cleared after the mutex is released; updateTimer then restarts the polling loop on
            // the main thread with the possibly new time object.
            fetching = false

            withContext(mainDispatcher) {
                updateTimer()
            }
        }
    }

    /**
     * Returns at once when no room is joined; otherwise replaces the matching row's room in place
     * and, when update is set, pushes a copy to the view.
     */
    private fun syncListFromCurrentRoom(update: Boolean) {
        val roomInfo = RoomManager.getInstance().getRoomInfo() ?: return

        launchExec(false) {

            synchronized(items) {
                for (item in items) {
                    if (item.room.roomId == roomInfo.roomId) {
                        item.updateRoom(roomInfo)
                        break
                    }
                }
            }

            if (update) {
                val copy = ArrayList(items)
                withContext(mainDispatcher) {
                    view?.setRoomList(copy)
                }
            }
        }
    }

    /**
     * After leaveRoom finishes, the view is told through onRoomCreated with the given flag.
     */
    override fun quitRoom(showDialog: Boolean) {
        launchExec {
            RoomManager.getInstance().leaveRoom()
            withContext(mainDispatcher) {
                view?.onRoomCreated(showDialog)
            }
        }
    }

    override fun refresh() {
        fetchList(STATUS_REFRESH)
    }

    override fun loadMore() {
        fetchList(STATUS_LOAD_MORE)
    }

    /**
     * lastFetchTime is reset on every call, even when no fetch starts, so the elapsed time is
     * measured from the previous call.
     */
    override fun refreshState() {
        val time = timeObj
        if (time != null && time.isInRoomTime && !fetching) {
            fetchList(STATUS_NORMAL, abs(System.currentTimeMillis() - lastFetchTime))
        }
        lastFetchTime = System.currentTimeMillis()
    }

    /**
     * Unlike refreshState, this does not check the cached time window; the request itself
     * refetches the time object first.
     */
    override fun onVisible() {

        if (!fetching) {
            fetchList(STATUS_NOTIFY_UPDATE_AND_ONLY_REFRESH,
                      abs(System.currentTimeMillis() - lastFetchTime))
        }

        lastFetchTime = System.currentTimeMillis()

    }

    override fun backToRoom() {
        val instance = RoomManager.getInstance()
        instance.openRoomMessages(context)
    }

    override fun entryRoom(room: RoomInfo) {
        // Entering joins the room's chat and voice channel first; the room page opens only once
        // that succeeded.
        launchExec {
            RoomManager.getInstance().enterRoom(room.roomId)
            withContext(mainDispatcher) {
                RoomManager.getInstance().openRoomMessages(context)
            }
        }
    }

    /**
     * Reloads the list using the cached time object, without forcing a time refetch.
     */
    override fun retry() {

        fetchList(STATUS_NOTIFY_UPDATE)
    }

    /**
     * Registers for time events and room actions, then checks the icon once straight away.
     */
    override fun attachView(view: VoiceTabContract.View?) {
        super.attachView(view)
        EventBus.getDefault().register(this)
        RoomManager.getInstance().addListener(this)

        scheduleRoomIconCheck()
    }

    /**
     * Removes all pending timer messages, which ends the updateTimer loop.
     */
    override fun detachView() {
        super.detachView()
        EventBus.getDefault().unregister(this)
        RoomManager.getInstance().removeListener(this)

        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Every action triggers an icon check; after JOINED_ROOM the check waits 1500 ms.
     */
    override fun onRoomAction(action: RoomActionEnum?) {
        LogUtil.log("jsmith", "$action")
        var delay = 0L

        when (action) {
            RoomActionEnum.JOINED_ROOM -> {
                //更新当前房间信息
                syncListFromCurrentRoom(false)
                delay = 1500L
            }

            RoomActionEnum.CLOSE_ROOMPAGE -> {
                //更新当前房间信息
                syncListFromCurrentRoom(true)
            }

            else -> {
            }
        }

        scheduleRoomIconCheck(delay)
    }

    /**
     * The unlock is in finally, so an exception from block never leaves the mutex held.
     */
    private suspend fun <R> withMutex(more: Boolean, block: suspend () -> R): R {
        listMutex.lock()
        try {
            return block()
        } finally {
            listMutex.unlock()
        }
    }

    /**
     * A refresh failure swaps the content for the network error view; a load-more failure keeps
     * the list and only shows a toast.
     */
    private suspend fun onProxyError(isLoadMore: Boolean, e: Exception) {
        LogUtil.e("jsmith", "", e)
        withContext(mainDispatcher) {
            if (!isLoadMore) {
                view?.showNetError()
                timeObj = null
            } else {
                ToastUtils.show(LocaleException(e).message)
            }
        }
    }

    /**
     * noMore tells the view whether any pages remain.
     */
    private suspend fun notifyLoadState(isLoadMore: Boolean, noMore: Boolean) {

        if (isLoadMore) {
            view?.onLoadMoreResult(noMore)
        } else {
            view?.onRefreshResult(noMore)
        }
    }

    /**
     * 加载列表和时间状态
     */
    private suspend fun loadListAndTime(
        isLoadMore: Boolean,
        forceUpdate: Boolean
                                       ): kotlin.Pair<kotlin.Pair<List<VoiceTabContract.Item>, Boolean>?, VoiceTimeManager.TimeObj> {

        // Outside room time, this returns the time alone and makes no list request.
        val time = getTimeObj(forceUpdate)

        if (!time.isInRoomTime) {
            //未到使用时间
            return null to time
        }

        return try {
            fetchPage(isLoadMore) to time
        } catch (e: RestException) {

            // Only this one error code is retried: once, after 1 s and a forced time refetch.
            // Other codes, or a second failure, propagate to fetchList.
            if (e.code != 3012) {
                throw e
            }

            delay(1000)

            val time = getTimeObj(true)

            if (!time.isInRoomTime) {
                //未到使用时间
                return null to time
            }

            fetchPage(isLoadMore) to time
        }
    }

    /**
     * fetchList calls this before the request starts, so the view's finished callback comes before
     * the data.
     */
    private suspend fun notifyLoadEnd(isLoadMore: Boolean) {
        withContext(mainDispatcher) {
            if (isLoadMore) {
                view?.onLoadMoreFinished()
            } else {
                view?.onRefreshFinished()
            }
        }
    }

    /**
     * Delivered on the main thread; type 1 only refreshes the cached time object, and any other
     * type also shows the time view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VoiceTimeEvent) {
        if (event.type == 1) {
            fetchList(STATUS_FETCH_TIME)
        } else {
            fetchList(STATUS_NOTIFY_UPDATE_WITH_TIME)
        }
    }

    /**
     * Response body of the room list request; Gson maps each field by its serialized name.
     */
    private data class Res(

        @SerializedName("last_id")
        val last_id: Long,

        @SerializedName("has_next")
        val has_next: Int,

        @SerializedName("voice_rooms")
        val voice_rooms: List<ResRoomInfo>
                          )
}
