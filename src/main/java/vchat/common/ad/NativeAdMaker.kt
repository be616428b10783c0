package vchat.common.ad

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.kevin.core.utils.LogUtil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import vchat.common.analytics.Analytics
import vchat.common.entity.AdItem
import vchat.common.entity.Ads

/**
 * Loads native ads (Facebook 1, AdMob 2, AppLovin 4) and builds their views. The native ad SDKs
 * are not part of this build: a platform fills every request that names an ad unit, answering on
 * the main thread, and an ad's view is a plain placeholder: one solid shape with the word "Ad". The
 * view reports the impression when first attached, and a click on it is reported and passed to
 * callBack.
 *
 * startMuted: whether video creatives start without sound; the full-screen launch ad passes false.
 */
class NativeAdMaker @JvmOverloads constructor(
    var callBack: CallBack? = null,
    private val startMuted: Boolean = true
) {

    interface CallBack {
        fun onAdClicked(ad: IAd)
    }

    /**
     * Blocks the calling thread until the platform answers, at most ad_load_timeout seconds (30
     * when unset). Throws when no ad came; must not run on the main thread.
     */
    fun loadAd(ads: Ads, item: AdItem): IAd {
        // Throws IllegalStateException on the main thread. The answer is posted to the main
        // thread, so waiting there could only end in a timeout.
        check(Looper.myLooper() != Looper.getMainLooper()) { "loadAd blocks; call it off the main thread" }
        val ad = NativeAd(ads, item, startMuted)
        val latch = CountDownLatch(1)
        // Written on the main thread and read after await; the latch makes the write visible here.
        var error: Exception? = null
        ad.load {
            error = it
            latch.countDown()
        }
        // ad_load_timeout is in seconds; 0 or less means 30.
        val timeout = if (ads.ad_load_timeout > 0) ads.ad_load_timeout.toLong() else 30L
        if (!latch.await(timeout, TimeUnit.SECONDS)) {
            // Marks the ad released so an answer that comes late fails instead of loading.
            ad.release()
            Analytics.instance.reportAdLoadTimeout(ads.id, item.ad_id, item.type ?: "native")
            throw TimeoutException("native ad ${item.ad_id} timed out after ${timeout}s")
        }
        // A failed load is released before its error is rethrown.
        error?.let {
            ad.release()
            throw it
        }
        return ad
    }

    /** Loads an ad of item and returns its view, built on the main thread. Throws when no ad came. */
    suspend fun createAdViewAsync(ads: Ads, item: AdItem, context: Context): View {
        val ad = suspendCancellableCoroutine<NativeAd> { cont ->
            val ad = NativeAd(ads, item, startMuted)
            // Cancelling while waiting releases the ad; the pending load then fails with "released
            // while loading".
            cont.invokeOnCancellation { ad.release() }
            ad.load { error ->
                if (cont.isActive) {
                    if (error == null) cont.resume(ad) else cont.resumeWithException(error)
                }
            }
        }
        try {
            // If the caller is cancelled during the switch, nobody gets the view, so the ad is
            // released.
            return withContext(Dispatchers.Main) { createView(ad, context) }
        } catch (e: CancellationException) {
            ad.release()
            throw e
        }
    }

    /** A new view for a loaded native ad; its tag is the ad. Throws for any other kind of ad. */
    fun createView(ad: IAd?, context: Context): View {
        // Any other kind of ad, or null, throws IllegalArgumentException.
        require(ad is NativeAd) { "not a native ad: $ad" }
        return TextView(context).apply {
            // AdLayout expects child 0's tag to be its IAd.
            tag = ad
            text = "Ad"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.GRAY)
            // 100 dp: density 3 gives 300 px.
            minHeight = (100 * context.resources.displayMetrics.density).toInt()
            setOnClickListener {
                // Every click is reported; only impressions are counted once.
                ad.reportClick()
                callBack?.onAdClicked(ad)
            }
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // Reported once per ad, even if the view is detached and attached again or a
                    // new view is made.
                    ad.reportImpression()
                }

                override fun onViewDetachedFromWindow(v: View) {
                }
            })
        }
    }

    /** Puts the view of ad into a list row's container, replacing what a recycled row held. */
    fun bindAdView(holder: BaseViewHolder, ad: IAd, container: AdapterViewContentView) {
        // Clears the recycled row first so the container holds only this ad's view. A new view is
        // built on every bind.
        container.removeAllViews()
        container.addView(createView(ad, holder.itemView.context))
    }

    private class NativeAd(private val ads: Ads, private val item: AdItem, val startMuted: Boolean) : IAd {
        /**
         * Written on the main thread and read from other threads, so both flags are volatile.
         */
        @Volatile
        private var loadedAt = 0L
        @Volatile
        private var released = false
        /**
         * Touched only from view callbacks on the main thread.
         */
        private var impressed = false

        /**
         * A null ad unit id reads as "".
         */
        override fun getAdId(): String = item.ad_id ?: ""

        override fun getAdType(): String = item.type ?: "native"

        override fun getAdItem(): AdItem = item

        override fun isAdInvalidated(): Boolean {
            // An ad never loaded, or released, counts as invalid.
            if (released || loadedAt == 0L) {
                return true
            }
            // ad_cache_time is in seconds; 0 or less never expires. For example, 3600 invalidates
            // the ad one hour after loading.
            return ads.ad_cache_time > 0 && System.currentTimeMillis() - loadedAt > ads.ad_cache_time * 1000L
        }

        override fun release() {
            released = true
        }

        /** Asks the platform; onResult gets null when an ad came, else the error, on the main thread. */
        fun load(onResult: (Exception?) -> Unit) {
            Analytics.instance.reportAdPlatformRequest(ads.id, getAdId(), getAdType())
            // The answer always comes later, on the main thread, even when it is known at once.
            mainHandler.post {
                val error = when {
                    // Only platforms 1, 2 and 4 have native ads.
                    item.platform != 1 && item.platform != 2 && item.platform != 4 ->
                        IllegalArgumentException("no native ads on platform ${item.platform}")
                    TextUtils.isEmpty(item.ad_id) -> IllegalArgumentException("no ad unit id")
                    // A release before the post ran makes the load fail.
                    released -> IllegalStateException("released while loading")
                    else -> null
                }
                if (error == null) {
                    loadedAt = System.currentTimeMillis()
                    LogUtil.info("ads_native", "loaded $item muted=$startMuted")
                } else {
                    // -1 is the error code for requests refused before reaching a platform.
                    Analytics.instance.reportAdPlatformRequestFail(ads.id, getAdId(), -1, error.message, getAdType())
                }
                onResult(error)
            }
        }

        fun reportImpression() {
            if (!impressed) {
                impressed = true
                Analytics.instance.reportAdImpression(ads.id, getAdId(), getAdType())
            }
        }

        fun reportClick() {
            Analytics.instance.reportAdClick(ads.id, getAdId(), getAdType())
        }
    }

    private companion object {
        /**
         * One handler on the main looper, shared by all ads.
         */
        val mainHandler = Handler(Looper.getMainLooper())
    }
}
