package vchat.faceme.message.room.game.heart

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.kevin.core.imageloader.FaceImageView
import vchat.common.greendao.user.UserBase
import vchat.faceme.message.R
import kotlin.random.Random

/**
 * The heart-draw game board. On the choose page it shows the member slots (empty ones included),
 * the member count and the pot, with join for everyone not in yet and start / end for the opener.
 * During a round the highlight runs over the members while they guess, then lands on the member
 * kicked out.
 */
class HeartDrawChooseDialog(context: Context) : Dialog(context) {

    /**
     * Pixels per dp; slot and padding sizes below are given in dp and multiplied by this.
     */
    private val density = context.resources.displayMetrics.density
    private val handler = Handler(Looper.getMainLooper())
    private val title = TextView(context).apply { gravity = Gravity.CENTER; textSize = 18f }
    private val guide = TextView(context).apply { gravity = Gravity.CENTER; visibility = View.GONE }
    private val grid = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val countText = TextView(context)
    private val stakeText = TextView(context)
    private val buttons = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    private val joinButton = Button(context).apply { setText(R.string.heart_draw_join) }
    private val startButton = Button(context).apply { setText(R.string.heart_draw_start) }
    private val endButton = Button(context).apply { setText(R.string.heart_draw_end) }

    /**
     * Each member paired with its slot view, in grid order; a null member marks a free place.
     * Rebuilt by setUsers, and walked by index for the highlight and the kicked mark.
     */
    private val slots = ArrayList<Pair<UserBase?, View>>()
    private var joined = false
    private var creator = false
    /**
     * The step now posted on the handler, kept so stopHighlight can remove it; null when no
     * highlight runs.
     */
    private var highlight: Runnable? = null

    init {
        val pad = (16 * density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        root.addView(title)
        root.addView(guide)
        root.addView(grid)
        val info = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        info.addView(countText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        info.addView(stakeText)
        root.addView(info)
        // Left to right: end, join, start. Width 0 with weight 1 splits the row equally among the
        // buttons still visible.
        for (button in listOf(endButton, joinButton, startButton)) {
            buttons.addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        root.addView(buttons)
        setContentView(root)
    }

    fun setTitleRes(res: Int) {
        title.setText(res)
    }

    fun setCreator(creator: Boolean) {
        this.creator = creator
        updateButtons()
    }

    fun setJoined(joined: Boolean) {
        this.joined = joined
        updateButtons()
    }

    /**
     * Join depends only on joined, so an opener who has not joined sees all three buttons.
     */
    private fun updateButtons() {
        startButton.visibility = if (creator) View.VISIBLE else View.GONE
        endButton.visibility = if (creator) View.VISIBLE else View.GONE
        joinButton.visibility = if (joined) View.GONE else View.VISIBLE
    }

    fun setActions(start: () -> Unit, end: () -> Unit, join: () -> Unit) {
        startButton.setOnClickListener { start() }
        endButton.setOnClickListener { end() }
        joinButton.setOnClickListener { join() }
    }

    /** One slot per entry, four to a row; a null entry is a free place. */
    fun setUsers(users: List<UserBase?>) {
        grid.removeAllViews()
        slots.clear()
        var row: LinearLayout? = null
        users.forEachIndexed { index, user ->
            if (index % 4 == 0) {
                row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
                grid.addView(row)
            }
            val slot = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                // Raw pixels, not scaled by density.
                setPadding(4, 4, 4, 4)
            }
            val size = (48 * density).toInt()
            val avatar = FaceImageView(context)
            avatar.asCircle()
            if (user != null) {
                avatar.loadImage(user.getThumbnailAvatar())
            } else {
                avatar.setImageResource(android.R.drawable.ic_menu_help)
            }
            slot.addView(avatar, LinearLayout.LayoutParams(size, size))
            slot.addView(TextView(context).apply {
                text = user?.getNickname() ?: ""
                maxLines = 1
                textSize = 11f
            })
            row?.addView(slot, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            slots.add(user to slot)
        }
    }

    fun setMemberCount(count: Int, max: Int) {
        countText.text = context.getString(R.string.heart_draw_members, count, max)
    }

    fun setTotalStake(stake: Int) {
        stakeText.text = context.getString(R.string.heart_draw_pot, stake)
    }

    fun showChoosePage() {
        stopHighlight()
        buttons.visibility = View.VISIBLE
        updateButtons()
    }

    fun showCreatorGuide() {
        guide.setText(R.string.heart_draw_creator_guide)
        guide.visibility = View.VISIBLE
    }

    fun showJoinGuide(stake: Int) {
        guide.text = context.getString(R.string.heart_draw_join_guide, stake)
        guide.visibility = View.VISIBLE
    }

    /** A round begins: the members still in are shown and guessed over for guessMs. */
    fun startRound(users: List<UserBase>, guessMs: Long) {
        buttons.visibility = View.GONE
        guide.visibility = View.GONE
        title.setText(R.string.heart_draw_guessing)
        setUsers(users)
        if (!isShowing) {
            show()
        }
        // Only one highlight loop may run; a second would keep re-posting itself beside the first.
        stopHighlight()
        // Wall-clock deadline; the step stops re-posting once it passes and leaves the last pick
        // lit.
        val until = System.currentTimeMillis() + guessMs
        val step = object : Runnable {
            override fun run() {
                // With no slots the loop ends at once; Random.nextInt(0) would throw.
                if (slots.isEmpty() || System.currentTimeMillis() >= until) {
                    return
                }
                val lit = Random.nextInt(slots.size)
                slots.forEachIndexed { i, slot -> slot.second.alpha = if (i == lit) 1f else 0.5f }
                // A new pick every 150 ms, e.g. guessMs 3000 gives about 20 picks.
                handler.postDelayed(this, 150)
            }
        }
        highlight = step
        handler.post(step)
    }

    /** The guess is over: the kicked member is marked. */
    fun showKicked(target: UserBase) {
        stopHighlight()
        slots.forEach { slot ->
            slot.second.alpha = if (slot.first?.getUserId() == target.getUserId()) 0.2f else 1f
        }
        title.text = context.getString(R.string.heart_draw_kicked, target.getNickname())
    }

    private fun stopHighlight() {
        highlight?.let { handler.removeCallbacks(it) }
        highlight = null
    }

    override fun dismiss() {
        // Stops the posted step, so it does not keep running after the dialog is gone.
        stopHighlight()
        super.dismiss()
    }
}
