/*
 * Builds its layout in code, a round avatar above a centred line of text, once when the dialog is
 * created. Each call to show with a winner and an amount refills those two views and then opens
 * the dialog.
 */
package vchat.faceme.message.room.game.heart

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.kevin.core.imageloader.FaceImageView
import vchat.common.greendao.user.UserBase
import vchat.faceme.message.R

/**
 * The end of a heart-draw round: the member left in and the pot they win.
 */
class HeartDrawResultDialog(context: Context) : Dialog(context) {

    private val avatar = FaceImageView(context)
    private val message = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        // Converts dp to pixels as 16 times the screen density, truncated. At density 2.75 this
        // gives 44 px of padding and a 198 px avatar.
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        val size = (72 * context.resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
        }
        avatar.asCircle()
        root.addView(avatar, LinearLayout.LayoutParams(size, size))
        root.addView(message)
        setContentView(root)
    }

    /**
     * Loads the avatar and formats the string with the nickname first and the stake second. It
     * then calls the no-argument Dialog show, so the same dialog can be opened again with new
     * values.
     */
    fun show(winner: UserBase, totalStake: Int) {
        avatar.loadImage(winner.getThumbnailAvatar())
        message.text = context.getString(R.string.heart_draw_winner, winner.getNickname(), totalStake)
        show()
    }
}
