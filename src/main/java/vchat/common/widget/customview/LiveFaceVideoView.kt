package vchat.common.widget.customview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.kevin.core.imageloader.FaceImageView
import vchat.common.widget.QttVideoView

/**
 * The floating preview of a chat partner who is live: the live stream plays muted in a small
 * card over the chat; a tap on it asks to enter the live room at its price.
 */
class LiveFaceVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    val liveVideoView = LiveVideoView(context)

    private var price = 0L
    private var roomId = 0L
    private var videoClickListener: ((Long, Long) -> Unit)? = null

    init {
        addView(liveVideoView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Price and roomId are read at tap time, so a later setRoomInfo still counts. With no
        // listener a tap does nothing.
        liveVideoView.setOnClickListener { videoClickListener?.invoke(price, roomId) }
    }

    /** Called with (price, roomId) when the preview is tapped. */
    fun setOnVideoClickListener(listener: (Long, Long) -> Unit) {
        videoClickListener = listener
    }

    fun setRoomInfo(price: Int, roomId: Long) {
        // The price is widened to Long to match the listener's (Long, Long) signature.
        this.price = price.toLong()
        this.roomId = roomId
    }

    /** Plays a live stream under the host's avatar and name and a status line. */
    class LiveVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        FrameLayout(context, attrs) {

        fun interface PlayListener {
            fun onPlay()
        }

        private val player = QttVideoView(context)
        private val avatar = FaceImageView(context)
        private val nameView = TextView(context)
        private val statusView = TextView(context)
        private var playListener: PlayListener? = null

        init {
            addView(player, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // The avatar is 28dp, truncated to whole pixels.
            val size = (28 * resources.displayMetrics.density).toInt()
            avatar.asCircle()
            addView(avatar, LayoutParams(size, size, Gravity.TOP or Gravity.START))
            nameView.setTextColor(Color.WHITE)
            addView(nameView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.START))
            statusView.setTextColor(Color.WHITE)
            statusView.setBackgroundColor(0xCCFF3B5C.toInt())
            addView(statusView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END))
            player.setVideoPlayerListener(object : QttVideoView.IVideoPlayer {
                override fun onPrepared() {}
                override fun onError(errCode: Int) {}
                override fun onComplete() {}
                override fun onRenderStart2() {
                    // Only render start reaches the PlayListener. The prepare, error, completion
                    // and buffering callbacks are dropped.
                    playListener?.onPlay()
                }
                override fun onBufferingStart2() {}
                override fun onBufferingEnd2() {}
            })
        }

        /** Starts the stream muted, with the host's avatar and name. */
        fun setData(streamUrl: String?, avatarUrl: String?, name: String?) {
            avatar.loadUrl(avatarUrl)
            nameView.text = name ?: ""
            // A null or empty url leaves the player as it was.
            if (!streamUrl.isNullOrEmpty()) {
                player.setVideoUrl(streamUrl)
                // Muting before prepare keeps the preview silent from its start.
                player.setMute(true)
                player.prepare(true)
            }
        }

        /** Live status of the host: 1 live, 2 in a call, anything else not live. */
        fun setStatus(status: Int) {
            statusView.text = when (status) {
                1 -> "LIVE"
                2 -> "BUSY"
                else -> ""
            }
            // The status line is hidden for any status other than 1 or 2, since its text is then
            // empty.
            statusView.visibility = if (statusView.text.isEmpty()) GONE else VISIBLE
        }

        /** Called once the stream shows its first frame. */
        fun setPlayListener(listener: PlayListener) {
            playListener = listener
        }

        fun stop() {
            player.stop()
        }

        fun release() {
            // release stops and then destroys the player, while stop only stops it.
            player.stop()
            player.destroy()
        }
    }
}
