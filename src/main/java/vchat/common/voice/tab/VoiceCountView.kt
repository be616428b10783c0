package vchat.common.voice.tab

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAVideoEntity
import vchat.common.R
import vchat.common.agora.VoiceTimeManager

/**
 * Shown while the voice rooms are closed: the time left until they open, a bar filling up toward
 * the opening, and an animation leading to the game page.
 */
class VoiceCountView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Each access looks the view up again; when the layout lacks it, the safe calls skip it.
     */
    private val svgaView: SVGAImageView? get() = findViewById(R.id.svga_view)
    private val countText: TextView? get() = findViewById(R.id.voice_count_text)
    private val progressBar: ProgressBar? get() = findViewById(R.id.voice_count_progress)

    /** Shows the time left until the rooms open, as h:mm:ss. */
    fun setData(time: VoiceTimeManager.TimeObj) {
        // Whole seconds, rounded down: 59,999 ms shows as 0:00:59.
        val seconds = time.getMillisUntilChange() / 1000
        countText?.text = context.getString(R.string.voice_room_open_countdown,
                String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60))
        // The bar shows the share already passed: a progress of 0.25 gives 75 of ProgressBar's
        // default max of 100, truncated by toInt.
        progressBar?.progress = ((1f - time.progress) * 100).toInt()
    }

    fun playSvga(videoItem: SVGAVideoEntity) {
        svgaView?.apply {
            // The item is set before starting, so the animation plays the given item.
            setVideoItem(videoItem)
            startAnimation()
        }
    }
}
