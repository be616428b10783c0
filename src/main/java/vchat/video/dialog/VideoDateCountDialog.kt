package vchat.video.dialog

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView
import vchat.video.R

/**
 * Shown when a video date can no longer be paid for: counts down the seconds left before the
 * call ends, with a button to recharge. Closing it (or the caller dismissing it) ends the date
 * through the dismiss listener.
 */
class VideoDateCountDialog(context: Context) : Dialog(context, R.style.fragment_dialog_theme) {

    private var onCharge: (() -> Unit)? = null
    private val countView: TextView
    private val progressView: ProgressBar

    init {
        setContentView(R.layout.video_date_count_dialog)
        // Back and outside touches do not close it. Only the close button or the caller can end
        // the count.
        setCancelable(false)
        countView = findViewById(R.id.tv_count)
        progressView = findViewById(R.id.progress_count)
        findViewById<TextView>(R.id.tv_charge).setOnClickListener { onCharge?.invoke() }
        // Closing goes through dismiss(), so the dismiss listener ends the date.
        findViewById<android.view.View>(R.id.iv_close).setOnClickListener { dismiss() }
    }

    fun setOnChargeListener(listener: () -> Unit) {
        // Only one listener is kept, and a later call replaces it.
        onCharge = listener
    }

    /** [remain] whole seconds left, [progress] the part of the count-down still left (1 to 0). */
    fun updateCount(remain: Int, progress: Float) {
        countView.text = context.getString(R.string.video_date_count_left, remain)
        // Clamped to 0 to 1 and scaled to the bar's max: 0.25 with max 100 gives 25.
        progressView.progress = (progress.coerceIn(0f, 1f) * progressView.max).toInt()
    }
}
