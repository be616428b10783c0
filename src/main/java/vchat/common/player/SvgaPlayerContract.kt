/*
 * Pairs a presenter base class with a view that receives each parsed SVGA animation through
 * showVideo.
 */
package vchat.common.player

import com.opensource.svgaplayer.SVGAVideoEntity

import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

interface SvgaPlayerContract {
    abstract class Presenter : ForegroundPresenter<View>()
    interface View : ForegroundView {
        fun showVideo(entity: SVGAVideoEntity)
    }

}
