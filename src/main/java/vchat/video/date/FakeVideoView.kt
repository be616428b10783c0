package vchat.video.date

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout
import com.qukan.media.player.QkmPlayData
import com.qukan.media.player.QkmPlayerView
import com.qukan.media.player.utils.IQkmPlayer

/**
 * Plays a host's recorded clip in place of a live remote video: the clip loops, and once it has
 * been shown for [duration] seconds (when positive) the "call" is over and [onPlayEnd] runs.
 * [onComplete] runs each time the clip has played through. Both run on the main thread, at most
 * until [release].
 */
class FakeVideoView(
    context: Context,
    url: String?,
    private val duration: Int,
    private val onPlayEnd: () -> Unit,
    private val onComplete: () -> Unit = {}
) : FrameLayout(context) {

    // Bound to the main looper, so onPlayEnd runs on the main thread whichever thread built this
    // view.
    private val handler = Handler(Looper.getMainLooper())
    private val player = QkmPlayerView(context)
    // Both callbacks check this flag, so a late player event or an already posted end runs nothing
    // after release.
    private var released = false
    private val endRunnable = Runnable {
        if (!released) {
            onPlayEnd()
        }
    }

    init {
        addView(player, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // With looping on, the clip repeats until the count ends, and onCompletion fires on each
        // pass.
        player.QkmEnableMediaCodec(false)
            .QkmSetAspectRatio(IQkmPlayer.AspectRatio.AR_ASPECT_FILL_PARENT)
            .QkmSetLoop(true)
            .QkmSetVolume(1f)
            .QkmSetPlayerMode(IQkmPlayer.PlayerMode.PLAYER_MODE_MP4)
            .QkmInitPlayer()
        // Errors are only logged. The view stays up, and the end count still runs.
        player.setOnErrorListener { code -> Log.w(TAG, "clip error $code: $url") }
        player.setOnInfoListener(object : InfoAdapter() {
            override fun onCompletion(isLoop: Boolean, playTime: Int) {
                if (!released) {
                    onComplete()
                }
            }
        })
        // With a null or empty url nothing plays, but the count below still runs, so onPlayEnd
        // still fires.
        if (!url.isNullOrEmpty()) {
            player.QkmPreload(url, 0)
            player.QkmStart()
        }
        if (duration > 0) {
            // Seconds to ms: 30 gives 30_000. The 1000L makes the product a Long. With 0 or a
            // negative duration nothing is posted and onPlayEnd never runs.
            handler.postDelayed(endRunnable, duration * 1000L)
        }
    }

    /** Stops the clip and the count; no callback runs afterwards. */
    fun release() {
        // A second call does nothing.
        if (released) return
        released = true
        handler.removeCallbacks(endRunnable)
        player.QkmRelease()
        removeView(player)
    }

    /** OnInfoListener with nothing to do for the events a clip view does not use. */
    internal open class InfoAdapter : IQkmPlayer.OnInfoListener {
        override fun onSeekStart(i: Int) {}
        override fun onSeekLoadComplete(i: Int) {}
        override fun onBufferingStart(i: Int) {}
        override fun onBufferingUpdate(i: Int) {}
        override fun onBufferingEnd(i: Int) {}
        override fun onPrepared() {}
        override fun onVideoSizeChanged(sarDen: Int, sarNum: Int, width: Int, height: Int) {}
        override fun onCompletion(isLoop: Boolean, playTime: Int) {}
        override fun onInfo(what: Int) {}
        override fun onRenderStart() {}
        override fun onReplay(playComplete: Boolean) {}
        override fun onReportPlayData(data: QkmPlayData) {}
    }

    private companion object {
        const val TAG = "FakeVideoView"
    }
}
