/*
 * Shows a "user joined" banner that slides in from the left, stays for a moment and slides back
 * out. showJoinUser fills in the title and the VIP icon, then starts a new AnimatorSet. Each step
 * of the set moves translationX as a fraction of the view's width. Only one set is kept at a time:
 * starting a new play or detaching the view cancels the current one. A listener toggles visibility
 * and passes start and end events to the callback.
 */
package vchat.video.club

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import vchat.common.greendao.user.UserBase
import vchat.video.R

class VideoClubUserJoinAnimationItem constructor(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Gets start and end for each play; the end also arrives after a cancel.
     */
    internal var callback: AnimationCallBack? = null

    /**
     * The set now playing, kept so a new play or onDetachedFromWindow can cancel it.
     */
    private var animatorSet:AnimatorSet? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.video_club_join_animation_item, this)
    }

    private fun playJoinAnimation() {
        val joinSet = AnimatorSet()

        val waitTime = 100L

        // From -1 to -1 for 100 ms, this holds the view one full width to the left, e.g.
        // translationX -300 for width 300.
        val start = ObjectAnimator.ofFloat(-1f, -1f)
        start.duration = waitTime
        start.addUpdateListener { animation ->
            val progress = animation.animatedValue
            if (progress is Float) {
                // Before layout the width is 0, so no translation is applied.
                if (width > 0) {
                    translationX = progress * width
                }
            }
        }

        val joinTime = 300L

        // The slide-in takes 300 ms and decelerates; progress -0.5 with width 300 gives
        // translationX -150.
        val joinChannelIn = ObjectAnimator.ofFloat(-1f, 0f)
        joinChannelIn.duration = joinTime
        joinChannelIn.interpolator = DecelerateInterpolator()
        joinChannelIn.addUpdateListener { animation ->
            val progress = animation.animatedValue
            if (progress is Float) {
                if (width > 0) {
                    translationX = progress * width
                }
            }
        }

        val showTime = 1500L
        // It has no update listener and only spaces the sequence, so the banner rests at 0 for 1.5
        // s.
        val waitTime1 = ObjectAnimator.ofFloat(0f, 0f)
        waitTime1.duration = showTime

        val quntJoinChannelOut = ObjectAnimator.ofFloat(0f, -1f)
        quntJoinChannelOut.duration = 200L
        quntJoinChannelOut.addUpdateListener { animation ->
            val progress = animation.animatedValue
            if (progress is Float) {
                if (width > 0) {
                    translationX = progress * width
                }
            }
        }

        // A full play lasts 100 + 300 + 1500 + 200 = 2100 ms.
        joinSet.playSequentially(start, joinChannelIn, waitTime1, quntJoinChannelOut)
        val listener = object:AnimatorListenerAdapter() {
            // A cancelled play also reaches onAnimationEnd; this flag stops it from hiding the
            // view a replacement play may be showing.
            var cancelled = false
            override fun onAnimationCancel(animation: Animator?) {
                super.onAnimationCancel(animation)
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                if (!cancelled) {
                    visibility = View.INVISIBLE
                }
                callback?.onAnimationEnd()
            }

            override fun onAnimationStart(animation: Animator?) {
                super.onAnimationStart(animation)
                visibility = View.VISIBLE
                callback?.onAnimationStart()
            }
        }
        joinSet.addListener(listener)
        // Ending the old set first fires its end callback before the new set starts.
        animatorSet?.cancel()
        animatorSet = joinSet
        joinSet.start()

    }

    fun showJoinUser(user: UserBase) {
        findViewById<TextView>(R.id.title).text = resources.getString(R.string.video_club_someone_join,user.showRemarkName)
        // Non-VIP users get the drawable cleared, so a reused view drops a previous VIP icon.
        if (user.isVip()) {
            findViewById<TextView>(R.id.title).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.video_club_join_vip,0,0,0)
        } else {
            findViewById<TextView>(R.id.title).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
        }
        playJoinAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // A detach cancels the play; the listener still forwards onAnimationEnd to the callback.
        animatorSet?.cancel()
    }
}
