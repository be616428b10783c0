package vchat.faceme.message.room.game.heart

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import vchat.faceme.message.R

/**
 * Asks before joining the heart-draw game: the diamonds the user stakes, and a box to stop asking.
 * The answer goes to the listener given to bind: whether to join now, and whether the box was
 * ticked.
 */
class HeartDrawTipsDialog(context: Context) : Dialog(context) {

    private val message = TextView(context).apply { gravity = Gravity.CENTER }
    private val noMoreBox = CheckBox(context).apply { setText(R.string.heart_draw_tip_no_more) }
    /**
     * Set by bind and cleared on the first answer. Closing the dialog by back or outside touch
     * never calls it.
     */
    private var listener: ((joinImmediatelyNext: Boolean, tipCheckOut: Boolean) -> Unit)? = null

    init {
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        root.addView(message)
        root.addView(noMoreBox)
        val buttons = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(Button(context).apply {
            setText(R.string.cancel)
            setOnClickListener { answer(false) }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(Button(context).apply {
            setText(R.string.heart_draw_join)
            setOnClickListener { answer(true) }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(buttons)
        setContentView(root)
    }

    /** Shows the stake and takes the listener of the answer. */
    fun bind(stake: Int, listener: (joinImmediatelyNext: Boolean, tipCheckOut: Boolean) -> Unit) {
        message.text = context.getString(R.string.heart_draw_tip, stake)
        // Unticked on every bind, so a tick from an earlier asking does not carry over.
        noMoreBox.isChecked = false
        this.listener = listener
    }

    /**
     * The listener is taken and cleared before anything else, so each bind delivers at most one
     * answer even if both buttons are tapped. The dialog is dismissed before the listener runs.
     */
    private fun answer(join: Boolean) {
        val l = listener
        listener = null
        dismiss()
        l?.invoke(join, noMoreBox.isChecked)
    }
}
