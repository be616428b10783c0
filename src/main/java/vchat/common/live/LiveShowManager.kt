package vchat.common.live

import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.annotations.SerializedName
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

        private val INSTANCE by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { LiveShowManager() }

        fun getInstance(): LiveShowManager = INSTANCE
    }

    private var config: LiveShowConfig? = null
    private var room: LiveRoom? = null

    fun updateConfig(config: LiveShowConfig?) {
        this.config = config
    }

    fun getConfig(): LiveShowConfig? = config

    /** Whether the user is in a live show, as host or viewer. */
    @Synchronized
    fun isInChat(): Boolean = room != null

    /** Starts the current user's own show (blocking). */
    fun openShow() {
        val res = RestClient.builder()
            .url("/xchat/user/userApi/OpenLive")
            .build(LiveRoom::class.java)
            .execute()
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
        if (isInChat()) {
            ARouter.getInstance().build(LIVE_ROOM_PATH).navigation()
        }
    }

    fun handleRoomAction(bean: ImLiveRoomActionBean) {
        val current = synchronized(this) { room }
        if (current == null || current.roomId != bean.room_id) {
            return
        }
        LogUtil.info(TAG, "show ${current.roomId} ended")
        runAsync(object : IExec<Boolean> {
            override fun doInBackground(): Boolean {
                leave(current)
                return true
            }

            override fun onSuccess(result: Boolean) {
                EventBus.getDefault().post(LiveShowEvent())
            }

            override fun onError(e: LocaleException) {
                LogUtil.warn(TAG, "leave failed: ${e.message}")
                EventBus.getDefault().post(LiveShowEvent())
            }
        })
    }

    @Synchronized
    private fun join(res: LiveRoom, beauty: Boolean) {
        room?.let { leave(it) }
        val status = createRongyunRoom(res.ryId)
        if (!status.isSuccess) {
            throwStatusError(status)
        }
        val engineRoom = VoiceEngineManager.getInstance()
            .joinChannel(res.agoraToken, res.agoraChannel, false, beauty)
        engineRoom.addListener(LiveShowEngineListener())
        room = res
        LogUtil.info(TAG, "joined show ${res.roomId}")
    }

    @Synchronized
    private fun leave(left: LiveRoom) {
        if (room !== left) {
            return
        }
        room = null
        VoiceEngineManager.getInstance().leaveChannel()
        quitRongyunRoom(left.ryId)
    }

    /** Answer of OpenLive / EnterLive: the show's room, IM chat room and video channel. */
    private data class LiveRoom(
        @SerializedName("room_id")
        val roomId: Long,
        @SerializedName("ry_id")
        val ryId: String,
        @SerializedName("agora_channel")
        val agoraChannel: String,
        @SerializedName("agora_token")
        val agoraToken: String
    )
}
