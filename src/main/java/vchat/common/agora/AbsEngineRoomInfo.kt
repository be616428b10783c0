/*
 * Passes engine room events on to every registered listener, handing each listener call to
 * AppHandler.post. The listener list is guarded by synchronizing on the list itself. Adding a
 * listener that is already present does nothing. Each public on* method wraps its matching
 * listener call in a lambda and sends it through notifyBlock.
 */
package vchat.common.agora

import com.kevin.core.app.AppHandler

/**
 * 向已注册的监听器分发房间事件
 */
open class AbsEngineRoomInfo {

    /**
     * Runs under the list lock, but it only gives each call to AppHandler.post rather than calling
     * the listener here, so listener code is never executed while the lock is held.
     */
    private fun notifyBlock(function: (EngineRoomListener) -> Unit) {
        synchronized(listeners) {
            for (listener in listeners) {
                AppHandler.post { function(listener) }
            }
        }
    }

    private val listeners = ArrayList<EngineRoomListener>()

    fun addListener(listener: EngineRoomListener) {
        synchronized(listeners) {
            // The contains check keeps each listener in the list at most once, so adding it again
            // does not double its events.
            if (!listeners.contains(listener)) listeners.add(listener)
        }
    }

    fun removeListener(listener: EngineRoomListener) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    interface EngineRoomListener {
        fun onUserOff(uid: Long, isBackgrounded: Boolean)
        fun onUserOn(uid: Long)
        fun onJoinedSuccess(uid: Long)
        fun onRemoteFrameStop(uid: Long)
        fun onRemoteFrameRestart(uid: Long)
        fun onAudioFirstFrame(uid: Long)
        fun onExit(code: Int)
    }

    fun onUserOff(uid: Long, isBackgrounded: Boolean) {
        notifyBlock { it.onUserOff(uid, isBackgrounded) }
    }

    fun onUserOn(uid: Long) {
        notifyBlock { it.onUserOn(uid) }
    }

    fun onJoinedSuccess(uid: Long) {
        notifyBlock { it.onJoinedSuccess(uid) }
    }

    fun onRemoteFramStop(uid: Long) {
        notifyBlock { it.onRemoteFrameStop(uid) }
    }

    fun onRemoteFramReStart(uid: Long) {
        notifyBlock { it.onRemoteFrameRestart(uid) }
    }

    fun onAudioFirstFrame(uid: Long) {
        notifyBlock { it.onAudioFirstFrame(uid) }
    }

    fun onExit(code: Int) {
        notifyBlock { it.onExit(code) }
    }
}
