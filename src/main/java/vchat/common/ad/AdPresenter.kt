/*
 * Builds native ad views for each Ads config and keeps one AdLayout per config, refreshing it on a
 * timer while honouring pause and resume. loadAd skips null or disabled configs, re-notifies an
 * existing layout, or tries each AdItem in order until one yields a view within the timeout. It
 * then wraps that view in a new AdLayout on the main dispatcher, stores it, releases any layout it
 * replaced and notifies the view. Both maps are shared with pauseAd, resumeAd and onDestroy and
 * are touched only under mapLock.
 */
package vchat.common.ad

import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import vchat.common.analytics.Analytics
import vchat.common.entity.AdItem
import vchat.common.entity.Ads
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.LocaleException
import android.view.View

class AdPresenter : AdContract.Presenter() {
    private val adLayouts = HashMap<Ads, AdLayout>()
    /**
     * Entries are created lazily by pauseAd or resumeAd; with no entry, the refresh loop never
     * waits.
     */
    private val pauseLocks = HashMap<Ads, Lock>()
    private val mapLock = Any()
    private val nativeAdMaker = NativeAdMaker().apply {
        callBack = object : NativeAdMaker.CallBack {
            override fun onAdClicked(ad: IAd) {
                view?.showAd(ad.adId, ad.adType)
            }
        }
    }

    override fun attachView(view: AdContract.View?) {
        super.attachView(view)
    }

    fun getAdLayout(ad: Ads): AdLayout? {
        synchronized(mapLock) {
            return adLayouts[ad]
        }
    }

    internal suspend fun getViewByItem(ads: Ads, item: AdItem): View? {
        return try {
            // The timeout is in seconds, so ad_load_timeout 5 gives 5000 ms. A timeout is reported
            // to analytics and any other failure is logged; both return null, so the caller moves
            // on to the next item.
            withTimeout(ads.ad_load_timeout.toLong() * 1000) {
                nativeAdMaker.createAdViewAsync(ads, item, context)
            }
        } catch (e: TimeoutCancellationException) {
            Analytics.instance.reportAdLoadTimeout(ads.id, item.ad_id, item.type)
            LogUtil.e("jdoe", "", e)
            null
        } catch (e: Exception) {
            LogUtil.e("jdoe", "", e)
            null
        }
    }

    internal suspend fun notifyView(ads: Ads, layout: AdLayout) {
        withContext(ExecPresenter.mainDispatcher) {
            view?.onAdViewReady(layout, ads)
        }
    }

    fun pauseAd(ad: Ads) {
        LogUtil.trace("jdoe", ad.id.toString())
        try {
            synchronized(mapLock) {
                // A pause issued before any load still creates and stores a Lock, so a later
                // refresh loop sees it.
                val lock = pauseLocks[ad]?:Lock()
                lock.isPaused = true
                pauseLocks[ad] = lock
                lock
            }.channel.offer(true)
        } catch (e: Exception) {
            LogUtil.e("jdoe", "", e)
        }
    }

    fun prepareAd(adId: Int) {
        LogUtil.trace("jdoe", adId.toString())
        // The supplier runs inside the launched coroutine, so the lookup by id happens there
        // rather than on the caller.
        loadAd { AdManager.getInstance().getAds(adId) }
    }

    fun prepareAd(ad: Ads) {
        LogUtil.trace("jdoe", ad.toString())
        loadAd { ad }
    }

    fun resumeAd(ad: Ads) {
        LogUtil.trace("jdoe", ad.id.toString())
        try {
            synchronized(mapLock) {
                val lock = pauseLocks[ad] ?: Lock()
                lock.isPaused = false
                pauseLocks[ad] = lock
                lock
            }.channel.offer(false)
        } catch (e: Exception) {
            LogUtil.e("jdoe", "", e)
        }
    }

    private fun releaseLayout(it: AdLayout) {
        it.clearAd()
        // Expects the layout's first child to exist; if its tag is an IAd, that ad is released.
        val view = it.getChildAt(0)
        val adTagObj = view.tag
        if (adTagObj != null && adTagObj is IAd) {
            adTagObj.release()
        }
    }

    private fun loadAd(supplier: () -> Ads?) {
        launchExec(false, object : ExecPresenter.CoroutineScopeExcetionListener {
            override fun onException(source: Exception, error: LocaleException) {}
        }) {
            val ads = supplier.invoke()

            if (ads == null) {
                return@launchExec
            }

            if (!ads.isEnable) {
                return@launchExec
            }

            // A layout already stored for this config is reused: the view is notified again and no
            // second load or refresh loop starts.
            val oldAdLayout = synchronized(mapLock) {
                adLayouts[ads]
            }

            if (oldAdLayout != null) {
                notifyView(ads, oldAdLayout)
                return@launchExec
            }

            // the first item that yields a view is used
            val viewPair = ads.ad_load_list?.run {
                var first: Pair<AdItem, View>? = null
                for (item in this) {
                    val view = getViewByItem(ads, item)
                    if (view != null) {
                        first = Pair(item, view)
                        break
                    }
                }
                first
            }
            if (viewPair == null) {
                return@launchExec
            }

            val newAdLayout = withContext(ExecPresenter.mainDispatcher) {
                AdLayout(context).apply {
                    addView(viewPair.second)
                }
            }

            // Another load for the same config may have stored a layout since the earlier check;
            // that layout is swapped out and released.
            val lastAdLayout = synchronized(mapLock) {
                val lastAdLayout = adLayouts[ads]
                adLayouts[ads] = newAdLayout
                lastAdLayout
            }
            if (lastAdLayout != null) {
                withContext(ExecPresenter.mainDispatcher) {
                    releaseLayout(lastAdLayout)
                }
            }

            notifyView(ads, newAdLayout)
            if (ads.ad_refresh_interval <= 0) {
                //不刷新，直接返回
                return@launchExec
            }

            while (true) {
                // ad_refresh_interval is in seconds, so 30 waits 30000 ms.
                delay(ads.ad_refresh_interval * 1000L)
                LogUtil.trace("jdoe", "开始监听" + ads.id)

                // wait while the ad is paused
                loop@ while (true) {
                    // A stored Lock that is paused makes the loop wait: true keeps waiting and
                    // false resumes.
                    val lock = synchronized(mapLock) {
                        pauseLocks[ads]
                    } ?: break@loop
                    if (!lock.isPaused) {
                        break
                    }

                    val pause = lock.channel.receive()
                    if (!pause) {
                        break
                    }
                    LogUtil.trace("jdoe", pause.toString())
                }

                // Refresh reuses only the item that first succeeded; if it fails, this round is
                // skipped.
                val adView = getViewByItem(ads, viewPair.first) ?: continue

                withContext(ExecPresenter.mainDispatcher) {
                    (newAdLayout.getChildAt(0)?.tag as? IAd)?.release()
                    newAdLayout.removeAllViews()
                    newAdLayout.addView(adView)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing the channels makes any receive still waiting in a refresh loop throw.
        synchronized(mapLock) {
            adLayouts.run {
                values.forEach {
                    releaseLayout(it)
                }
                clear()
            }
            pauseLocks.run {
                values.forEach {
                    it.channel.close()
                }
                clear()
            }
        }
    }

    /**
     * isPaused is the state the refresh loop checks, and the conflated channel wakes it when that
     * state changes.
     */
    class Lock {
        var isPaused: Boolean = false
        val channel = Channel<Boolean>(Channel.CONFLATED)
    }
}
