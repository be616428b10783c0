/*
 * Drives a voice-call screen. It shows the current video item and plays its clip in a
 * NormalVideoView that is handed to the view. It also counts call time once per second, updating
 * the view on the main dispatcher. startVideo releases any previous player before building a new
 * one and then starts the counter, while stopPlayback releases the player and cancels the counter.
 * It separately fetches a free-video anchor and a product by id over REST and passes the results
 * to the view.
 */
package vchat.video.presenter

import com.blankj.utilcode.util.LogUtils
import com.kevin.core.http.net.RestClient
import com.kevin.core.http.net.RestClientBuilder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import vchat.common.entity.AnchorResponse
import vchat.common.entity.response.ProductInfoResponse
import vchat.common.manager.PublicManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.LocaleException
import vchat.video.contract.VoiceCallContract
import vchat.video.date.NormalVideoView

internal class VoiceCallPresenter : VoiceCallContract.Presenter() {
    
    private var videoView: NormalVideoView? = null
    /**
     * Holds the running counter coroutine so that a restart or stop can cancel it before another
     * is launched.
     */
    private var countJob: Job? = null
    
    // elapsed call time in milliseconds
    private var timeCounter: Long = 0
    
    override fun initData() {
        launchExec(false) {
            // 当前的视频item
            PublicManager.instance.currentVideo()?.let {
                withContext(ExecPresenter.mainDispatcher) {
                    view?.showVideoItem(it)
                }
            }
            
        }
    }
    
    override fun startCount() {
        countJob?.cancel()
        countJob = launchExec(false) {
            // Runs until cancelled. timeCounter is never reset, so a restart continues from the
            // previous total: after five ticks it shows 5000, then 6000.
            while (true) {
                withContext(ExecPresenter.mainDispatcher) {
                    view?.showCallDuration(timeCounter)
                }
                // Cancellation takes effect at this suspension point, so the counter is not
                // advanced after cancel.
                delay(1000)
                timeCounter += 1000
            }
        }
    }
    
    override fun startVideo() {
        videoView?.release()
        PublicManager.instance.currentVideo().let {
            if (null != it) {
                view?.showVideoItem(it)
                LogUtils.i("mira_voice_call", "start load ... ${it.video}")
                // If the item has no video, videoView stays null and onBindView is skipped, but
                // the counter still starts.
                videoView = it.video?.let { video ->
                    NormalVideoView(context, video, {
                    
                    }, {
                    
                    }, {
                        LogUtils.i("mira_voice_call", "end ")
                        // Only the third callback acts: the dialog closes when playback ends.
                        view?.dismissDialog()
                    })
                }
                videoView?.let { it1 -> view?.onBindView(it1) }
            }
        }
        startCount()
    }
    
    
    override fun loadFreeVideoAnchor() {
        execInternal(object : ExecPresenter.Exec<AnchorResponse>(false) {
            
            override fun compute(): AnchorResponse {
                return RestClientBuilder.builder().run {
                    
                    url("/xchat.user/userApi/getFreeVideoMcn")
                    return@run clz(AnchorResponse::class.java).request()
                }
            }
            
            override fun onResult(res: AnchorResponse) {
                view?.showAnchorInfo(res)
            }
            
            // The base handler runs first, then the view switches to its error state.
            override fun reportError(error: LocaleException) {
                super.reportError(error)
                view?.onError()
            }
            
        })
    }
    
    
    override fun stopPlayback() {
        videoView?.release()
        countJob?.cancel()
    }
    
    override fun fetchProductInfo(productId: Int) {
        // The request runs in the launched coroutine, and only the view update switches to the
        // main dispatcher.
        launchExec(false) {
            val builder = RestClient.builder()
            val response = builder.run {
                params("product_id", productId)
                url("/xchat.paycenter/payCenterApiH5/getProductById")
                clz(ProductInfoResponse::class.java).request()
            }
            withContext(ExecPresenter.mainDispatcher) {
                view?.showProduct(response.info)
            }
        }
    }
}
