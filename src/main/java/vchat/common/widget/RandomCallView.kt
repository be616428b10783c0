/*
 * A LinearLayout that inflates random_call_layout into itself and exposes its children: a
 * free-call count label driven by setData, a description label shown for five seconds and then
 * faded out, and the SVGA image view returned to callers. Every child lookup goes through
 * getCachedView, which remembers findViewById results per id.
 */
package vchat.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.IdRes

import com.kevin.core.app.AppHandler
import com.kevin.core.utils.AnimationUtils
import com.opensource.svgaplayer.SVGAImageView

import vchat.common.R

class RandomCallView ( context: Context?,  attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Created on the first getCachedView call; maps a view id to the child found for it.
     */
    private var viewCache : HashMap<Int,View?>? = null

    init {
        View.inflate(context, R.layout.random_call_layout,this)
    }

    fun showFreeDescription() {
        val tvFreeCallDes = getCachedView(R.id.tvFreeCallDes) as TextView?;
        tvFreeCallDes?.visibility= View.VISIBLE
        // After 5000 ms the label is looked up again and faded. When the fade ends it becomes
        // INVISIBLE, so it keeps its layout space.
        AppHandler.postDelayed(5000) {
            val tvFreeCallDestv = getCachedView(R.id.tvFreeCallDes) as TextView?;
            tvFreeCallDestv?.let {
                val animation = AnimationUtils.createDefaultFadeOutAnimation()
                tvFreeCallDestv.startAnimation(animation)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationEnd(anim: Animation?) {
                        tvFreeCallDestv?.clearAnimation()
                        tvFreeCallDestv?.visibility= View.INVISIBLE
                    }

                    override fun onAnimationRepeat(anim: Animation?) {
                    }

                    override fun onAnimationStart(anim: Animation?) {
                    }
                })
            }
        }
    }


    fun getFreeView() = getCachedView(R.id.ivRandomCall) as SVGAImageView?

    fun setData(free_video_times: Int?) {
        // A null count counts as 0, so null, 0 and negative values all hide the label. For
        // example, 3 shows "Free Call: 3".
        if ((free_video_times?:0) >0) {
            getCachedView(R.id.tvFreeCount)?.let {c->
                c as TextView
                c.text="Free Call: $free_video_times"
            }
            getCachedView(R.id.tvFreeCount)?.let {c->
                c.visibility= View.VISIBLE
            }

        } else {
            getCachedView(R.id.tvFreeCount)?.let {c->
                c.visibility= View.INVISIBLE
            }
        }
    }


    fun getCachedView(@IdRes id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int,View?>()
        }
        var view = viewCache!![id]
        // A stored null looks the same as a missing entry, so an id that is absent from the layout
        // is searched again on every call.
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

}
