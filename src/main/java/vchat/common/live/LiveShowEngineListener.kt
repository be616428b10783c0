/*
 * Receives engine room callbacks for a live show and only logs users arriving and leaving under
 * the dev_liveshow tag; every other callback is left empty.
 */
package vchat.common.live

import com.kevin.core.utils.LogUtil

import vchat.common.agora.AbsEngineRoomInfo

internal class LiveShowEngineListener : AbsEngineRoomInfo.EngineRoomListener {

    override fun onJoinedSuccess(uid: Long) {
    }

    override fun onUserOn(uid: Long) {
        LogUtil.debug("dev_liveshow", "onUserOn:$uid")
    }

    /**
     * Logs only the uid; the offline flag is not used.
     */
    override fun onUserOff(uid: Long, offline: Boolean) {
        LogUtil.debug("dev_liveshow", "onUserOff:$uid")
    }

    override fun onRemoteFrameStop(uid: Long) {
    }

    override fun onRemoteFrameRestart(uid: Long) {
    }

    override fun onExit(reason: Int) {
    }

    override fun onAudioFirstFrame(uid: Long) {
    }
}
