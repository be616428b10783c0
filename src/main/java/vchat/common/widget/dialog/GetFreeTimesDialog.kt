/*
 * Dialog offering two ways to get more match time: opening the VIP center, or watching an ad whose
 * close can make the presenter start a half-time countdown. On view creation it pulses the ad
 * button, starts the presenter's timer and fills the tips text from the MatchConfig passed to the
 * two-argument constructor. Each dismiss makes the presenter cancel the timer and save. An
 * ad-button click picks an interstitial or a reward ad through a random draw weighed against the
 * config's ad probability. Views are looked up through a per-instance cache that is cleared when
 * the view is destroyed.
 */
package vchat.common.widget.dialog

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.kevin.core.utils.LogUtil

import vchat.common.R
import vchat.common.ad.had.HellowAdManager
import vchat.common.ad.interstitial.InterstitialAdManager
import vchat.common.ad.interstitial.InterstitialAdManager.IInterstitialListener
import vchat.common.ad.reward.RewardAdManager
import vchat.common.ad.reward.RewardAdManager.IRewardAd
import vchat.common.analytics.Analytics
import vchat.common.entity.matchvideo.MatchConfig
import vchat.common.manager.LocalH5Provider
import vchat.common.mvp.CenterFragmentDialog
import vchat.common.mvp.ForegroundView
import vchat.common.presenter.VideoMatchTimesPresenter
import vchat.common.util.StringUtil
import vchat.common.widget.AdGetFreeView
import vchat.common.widget.CommonToast

/**
 * 免费去
 */
class GetFreeTimesDialog : CenterFragmentDialog<VideoMatchTimesPresenter>, ForegroundView {

    /**
     * Holds the config's adProbability divided by 10 with integer division. It stays 0 when no
     * config was given.
     */
    private var adProbability: Int = 0
    private var viewCache: HashMap<Int, View?>? = null
    private var matchConfig: MatchConfig? = null
    private var listener: Listener? = null
    private var pulseAnimator: ValueAnimator? = null

    /**
     * With this constructor matchConfig and listener stay null. The tips text then formats "null",
     * and a close click notifies nobody.
     */
    constructor()

    constructor(config: MatchConfig, listener: Listener) {
        this.matchConfig = config
        this.listener = listener
        Analytics.instance.trackShow("1034")
    }

    override fun createPresenter(): VideoMatchTimesPresenter {
        return VideoMatchTimesPresenter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_get_free_times, null)
    }

    override fun shouldUseFullScreen(): Boolean {
        return false
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismiss, including those from the close, VIP and reward-loaded paths, so
        // the timer started in onViewCreated is stopped each time.
        presenter.cancelTimerAndSave()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (getCachedView(R.id.to_ad) as AdGetFreeView).setTitle(getString(R.string.half_the_time))
        (getCachedView(R.id.to_ad) as AdGetFreeView).setLeftCount(0)
        (getCachedView(R.id.iv_close) as AppCompatImageView).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                listener?.onClose()
                dismiss()
            }
        })
        // Pulses the ad button between 1.1x and 0.9x scale. The animator is kept in pulseAnimator
        // so onDestroyView can cancel it.
        val scaleAnimator = ValueAnimator.ofFloat(1.1f, 0.9f)
        scaleAnimator.addUpdateListener { animation ->
            animation.duration = 300
            animation.repeatCount = ValueAnimator.INFINITE
            scaleAnimator.repeatMode = ValueAnimator.REVERSE
            if (animation.animatedValue is Float) {
                // getCachedView returns null once the fragment has no view, so the scale update is
                // skipped then.
                if (null != getCachedView(R.id.to_ad)) {
                    (getCachedView(R.id.to_ad) as AdGetFreeView).setScaleX(animation.animatedValue as Float)
                    (getCachedView(R.id.to_ad) as AdGetFreeView).setScaleY(animation.animatedValue as Float)
                }
            }
        }
        scaleAnimator.start()
        pulseAnimator = scaleAnimator
        presenter.startTimer()
        (getCachedView(R.id.tips) as AppCompatTextView).text = getString(R.string.finish_the_countdown, matchConfig?.rewardFreeTimes.toString())
        matchConfig?.let {
            // Integer division: an adProbability of 35 gives 3. A draw above 3 then requests an
            // interstitial, and a draw of 3 or less requests a reward ad.
            adProbability = it.adProbability / 10
        }
        (getCachedView(R.id.be_vip) as AppCompatTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Analytics.instance.trackClick("136")
                LocalH5Provider.getInstance().openVipCenter(context, getString(R.string.vip_center), "?from=31")
                dismiss()
            }
        })
        (getCachedView(R.id.to_ad) as AdGetFreeView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Analytics.instance.trackClick("1030")
                if (StringUtil.randomInRange(1, 10) > adProbability) {
                    requestInterstitialAd()
                } else {
                    requestRewardAd()
                }
            }
        })
    }


    private fun requestInterstitialAd() {
        HellowAdManager.getInstance().showAd(context, 42, object : IInterstitialListener {
            override fun onLoading(loadedPosition: Int) {
                LogUtil.log("AdDebug", loadedPosition.toString());
            }

            override fun onLoadFailed(loadedPosition: Int) {
                LogUtil.log("AdDebug", loadedPosition.toString());
                // isAdded guards getString, which needs the fragment to be attached to a context.
                if (isAdded) {
                    CommonToast.show(getString(R.string.video_flied));
                }
            }

            override fun onReady(loadedPosition: Int) {
                LogUtil.log("AdDebug", loadedPosition.toString());
                // Only the ready callback for position 42 shows the ad, and it does so through
                // InterstitialAdManager.
                if (42 == loadedPosition) {
                    InterstitialAdManager.getInstance().showReadyAd(42)
                }
            }

            override fun onClosed(loadedPosition: Int) {
                // The countdown starts on any close of the interstitial. The reward path below
                // requires a rewarded close instead.
                presenter.startHalfTimeCountdown()
                LogUtil.log("AdDebug", loadedPosition.toString());
            }
        })
    }

    private fun requestRewardAd() {
        HellowAdManager.getInstance().loadRewardAd(context, 21, object : IRewardAd {
            override fun onPrepared(loadedPosition: Int) {
                (getCachedView(R.id.to_ad) as AdGetFreeView?)?.showLoading()
            }

            override fun onTimeout(loadedPosition: Int) {
                (getCachedView(R.id.to_ad) as AdGetFreeView?)?.hideLoading()
                if (isAdded) {
                    CommonToast.show(getString(R.string.video_flied));
                }
            }

            override fun onLoaded(loadedPosition: Int) {
                (getCachedView(R.id.to_ad) as AdGetFreeView?)?.hideLoading()
                RewardAdManager.getInstance().showAd(context, 21)
                // The dialog dismisses right after showing the reward ad, so onClosed arrives
                // after dismissal and after cancelTimerAndSave has run.
                dismiss()
            }

            override fun onClosed(isRegardvideo: Boolean, rewardId: String, loadedPosition: Int) {
                // Only a close that reports a reward starts the half-time countdown.
                if (isRegardvideo) {
                    presenter.startHalfTimeCountdown()
                }
            }

            override fun onFailed(loadedPosition: Int) {
                (getCachedView(R.id.to_ad) as AdGetFreeView?)?.hideLoading()
            }
        })
    }

    interface Listener {
        fun onClose()
    }

    fun clearViewCache() {
        viewCache?.clear()
    }


    fun getCachedView(@IdRes id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            // Returns null without caching when the fragment has no view, for example before
            // onCreateView or after onDestroyView.
            val contentView = getView() ?: return null
            view = contentView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun onDestroyView() {
        // The animator is cancelled before super so its listener stops updating views. The cache
        // is cleared afterwards so views from the old hierarchy are not returned if the view is
        // recreated.
        pulseAnimator?.cancel()
        pulseAnimator = null
        super.onDestroyView()
        clearViewCache()
    }
}
