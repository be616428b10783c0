/*
 * Declares the view and presenter pair for a voice call screen. The presenter side covers setup, a
 * duration counter, starting and stopping video, loading an anchor and fetching product info. The
 * View receives the matching results, a bound android.view.View, dialog dismissal and error
 * signals.
 */
package vchat.video.contract

import vchat.common.entity.AnchorResponse
import vchat.common.entity.ProductInfo
import vchat.common.entity.response.ConfigInfo
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

interface VoiceCallContract {

    interface View : ForegroundView {

        fun showVideoItem(item: ConfigInfo.VideoItemBean)

        /**
         * The anchor is nullable, so the View must handle an absent anchor.
         */
        fun showAnchorInfo(anchor: AnchorResponse?)

        fun showProduct(product: ProductInfo)

        fun showCallDuration(duration: Long)

        fun dismissDialog()

        fun onError()

        /**
         * The type is fully qualified because the contract's own View interface shadows the name
         * here.
         */
        fun onBindView(view: android.view.View)

    }

    abstract class Presenter : ForegroundPresenter<View>() {

        abstract fun initData()

        abstract fun startCount()

        abstract fun startVideo()

        abstract fun loadFreeVideoAnchor()

        abstract fun stopPlayback()

        abstract fun fetchProductInfo(productId: Int)
    }
}
