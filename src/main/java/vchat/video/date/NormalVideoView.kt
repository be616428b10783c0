/*
 * Wraps a QkmPlayerView that fills this frame. The player is set up for MP4 with software decoding
 * and no looping, and its first-frame, error and completion events are passed to the constructor
 * callbacks. Playback starts in the constructor, so there is no separate start call: the video
 * runs as soon as the view exists.
 */
package vchat.video.date

import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import com.qukan.media.player.QkmPlayerView
import com.qukan.media.player.utils.IQkmPlayer

/**
 * Plays a video once: [onStart] when its first frame shows, [onError] if it cannot be played,
 * [onComplete] when it has played to the end. Nothing is reported after [release].
 */
class NormalVideoView(
    context: Context,
    url: String,
    private val onStart: () -> Unit,
    private val onError: () -> Unit,
    private val onComplete: () -> Unit
) : FrameLayout(context) {

    private val player = QkmPlayerView(context)
    /**
     * Set only by release. Each listener checks it, so a player event that arrives after release
     * reaches no callback.
     */
    private var released = false

    init {
        addView(player, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        player.QkmEnableMediaCodec(false)
            .QkmSetAspectRatio(IQkmPlayer.AspectRatio.AR_ASPECT_FILL_PARENT)
            .QkmSetLoop(false)
            .QkmSetVolume(1f)
            .QkmSetPlayerMode(IQkmPlayer.PlayerMode.PLAYER_MODE_MP4)
            .QkmInitPlayer()
        player.setOnErrorListener { code ->
            Log.w("NormalVideoView", "video error $code: $url")
            if (!released) onError()
        }
        player.setOnInfoListener(object : FakeVideoView.InfoAdapter() {
            override fun onRenderStart() {
                if (!released) onStart()
            }

            override fun onCompletion(isLoop: Boolean, playTime: Int) {
                if (!released) onComplete()
            }
        })
        player.QkmPreload(url, 0)
        player.QkmStart()
    }

    fun release() {
        // A second call returns here, so the player is released only once.
        if (released) return
        released = true
        player.QkmRelease()
        removeView(player)
    }
}
