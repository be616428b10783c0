package vchat.common

import android.view.View

/** Taps on the same view closer together than this are one tap. */
private const val SINGLE_CLICK_INTERVAL_MS = 500L

/**
 * Sets a click listener that ignores a tap coming within SINGLE_CLICK_INTERVAL_MS of the last one
 * handled, so a double tap does not run block twice.
 */
fun <T : View> T.singleClick(block: (T) -> Unit) {
    // One timer per listener. The first tap always passes because lastClick starts at 0.
    var lastClick = 0L
    setOnClickListener {
        val now = System.currentTimeMillis()
        // Taps exactly 500 ms apart both run.
        if (now - lastClick >= SINGLE_CLICK_INTERVAL_MS) {
            lastClick = now
            block(this)
        }
    }
}
