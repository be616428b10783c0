package vchat.common.live

import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.annotations.SerializedName
import com.innotech.deercommon.bean.base.BaseResponse
import com.kevin.core.http.net.RestClient
import com.kevin.core.utils.LogUtil
import org.greenrobot.eventbus.EventBus
import vchat.common.agora.VoiceEngineManager
import vchat.common.entity.LiveShowConfig
import vchat.common.event.LiveShowEvent
import vchat.common.greendao.im.room.ImLiveRoomActionBean
import vchat.common.manager.UserManager
import vchat.common.mvp.IExec
import vchat.common.mvp.LocaleException
import vchat.common.mvp.runAsync
import vchat.common.voice.manager.BaseRoomManager

/**
 * The live show the current user is in, as host (openShow) or viewer (prepareRoom): the show's IM
 * chat room and video channel are joined on a worker thread, then enterRoom opens the show page.
 * A room action message for that show ends it: both are left and LiveShowEvent is posted.
 */
class LiveShowManager private constructor() : BaseRoomManager() {

    companion object {
        private const val TAG = "kevin_liveroom"
        private const val LIVE_ROOM_PATH = "/video/live_room"

        /**
         * Created on first use under a lock, so two threads get the same manager.
         */
        private val INSTANCE by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { LiveShowManager() }

        fun getInstance(): LiveShowManager = INSTANCE
    }

    private var config: LiveShowConfig? = null
    /**
     * Guarded by this; null outside a show, and only replaced under the lock.
     */
    private var room: LiveRoom? = null

    fun updateConfig(config: LiveShowConfig?) {
        this.config = config
    }

    fun getConfig(): LiveShowConfig? = config

    /** The show the user is in: its room id, its host and its price a minute; 0 outside a show. */
    @Synchronized
    fun getRoomId(): Long = room?.roomId ?: 0

    @Synchronized
    fun getCreatorId(): Long = room?.creatorId ?: 0

    @Synchronized
    fun getPrice(): Int = room?.price ?: 0

    /** Leaves the show (blocking); a host ends it for everyone first (CloseLive). */
    fun exitShow() {
        // A snapshot taken under the lock; the network call and leaving run outside it.
        val current = synchronized(this) { room } ?: return
        // Only the host closes the show on the back end; a viewer just leaves. If CloseLive
        // throws, leave is not reached.
        if (current.creatorId == UserManager.getInstance().user.userId) {
            RestClient.builder()
                .url("/xchat/user/userApi/CloseLive")
                .params("room_id", current.roomId)
                .build(BaseResponse::class.java)
                .execute()
        }
        leave(current)
    }

    /** Whether the user is in a live show, as host or viewer. */
    @Synchronized
    fun isInChat(): Boolean = room != null

    /** Starts the current user's own show (blocking). */
    fun openShow() {
        val res = RestClient.builder()
            .url("/xchat/user/userApi/OpenLive")
            .build(LiveRoom::class.java)
            .execute()
        // Beauty is on only for an MCN host; prepareRoom always passes false.
        join(res, UserManager.getInstance().user.isMcnUser())
    }

    /** Enters another user's show as a viewer (blocking). */
    fun prepareRoom(roomId: Long) {
        val res = RestClient.builder()
            .url("/xchat/user/userApi/EnterLive")
            .params("room_id", roomId)
            .build(LiveRoom::class.java)
            .execute()
        join(res, false)
    }

    /** Opens the page of the show joined; does nothing outside a show. */
    fun enterRoom() {
        // Outside a show the page is never opened.
        if (isInChat()) {
            ARouter.getInstance().build(LIVE_ROOM_PATH).navigation()
        }
    }

    fun handleRoomAction(bean: ImLiveRoomActionBean) {
        val current = synchronized(this) { room }
        // Actions for another show, or arriving outside any show, are ignored.
        if (current == null || current.roomId != bean.room_id) {
            return
        }
        LogUtil.info(TAG, "show ${current.roomId} ended")
        // leave blocks, so it runs on a worker. The end event is posted on success and on failure
        // alike, so the show page closes either way.
        runAsync(object : IExec<Boolean> {
            override fun doInBackground(): Boolean {
                leave(current)
                return true
            }

            override fun onSuccess(result: Boolean) {
                EventBus.getDefault().post(LiveShowEvent().apply { type = LiveShowEvent.getTypeEnd() })
            }

            override fun onError(e: LocaleException) {
                LogUtil.warn(TAG, "leave failed: ${e.message}")
                EventBus.getDefault().post(LiveShowEvent().apply { type = LiveShowEvent.getTypeEnd() })
            }
        })
    }

    /**
     * The IM and engine calls wait for callbacks on the main thread, so they run without the lock:
     * the main thread may ask isInChat meanwhile.
     */
    private fun join(res: LiveRoom, beauty: Boolean) {
        // A show already joined is left before joining the next.
        synchronized(this) { room }?.let { leave(it) }
        val status = createRongyunRoom(res.ryId)
        // On failure this throws before the video channel is joined, and room stays unchanged.
        if (!status.isSuccess) {
            throwStatusError(status)
        }
        val engineRoom = VoiceEngineManager.getInstance()
            .joinChannel(res.agoraToken, res.agoraChannel, false, beauty)
        engineRoom.addListener(LiveShowEngineListener())
        // Set only after both joins succeed, so isInChat is false while joining.
        synchronized(this) { room = res }
        LogUtil.info(TAG, "joined show ${res.roomId}")
    }

    private fun leave(left: LiveRoom) {
        synchronized(this) {
            // Identity check: leaving a room that was already left or replaced does nothing, so a
            // late room action cannot tear down a newer show.
            if (room !== left) {
                return
            }
            room = null
        }
        // Channel and IM room are left outside the lock.
        VoiceEngineManager.getInstance().leaveChannel()
        quitRongyunRoom(left.ryId)
    }

    /** Answer of OpenLive / EnterLive: the show's room, IM chat room, video channel, host and price. */
    private data class LiveRoom(
        @SerializedName("room_id")
        val roomId: Long,
        @SerializedName("ry_id")
        val ryId: String,
        @SerializedName("agora_channel")
        val agoraChannel: String,
        @SerializedName("agora_token")
        val agoraToken: String,
        @SerializedName("creator_id")
        val creatorId: Long,
        @SerializedName("price")
        val price: Int
    )
}
