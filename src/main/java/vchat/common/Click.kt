package vchat.common

import android.view.View

/**
 * Sets a click listener that ignores taps coming within interval ms of the last one it handled.
 */
fun <T : View> T.click(interval: Long = 500L, block: (T) -> Unit) {
    // One timer per call, so each listener throttles on its own. The first tap always passes.
    var lastClick = 0L
    setOnClickListener {
        val now = System.currentTimeMillis()
        if (now - lastClick >= interval) {
            lastClick = now
            block(this)
        }
    }
}
