/*
 * Decides, on each tab click, whether to show an interstitial ad when tab index 2 is selected, and
 * cancels a pending attempt when another tab is chosen. onTabClick records whether tab 2 is
 * current and starts execAdCheck, which runs in a coroutine: it skips VIP users, counts the click
 * for today, checks registration age and today's show count, then asks the ad manager to show ad
 * 65 on the main dispatcher. If nothing shows at once, it waits on a channel that the listener
 * fills when the ad is ready or closes when loading fails, then shows the ready ad. The click
 * handler and the coroutine share the inCurrentTab flag, which is re-checked before each show.
 */
package vchat.faceme.presenter

import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import vchat.common.ad.had.HellowAdManager
import vchat.common.ad.interstitial.InterstitialAdManager
import vchat.common.agora.VoiceTimeManager
import vchat.common.manager.DayCountManager
import vchat.common.manager.UserManager
import vchat.common.manager.VipManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

class TabAdPresenter : ForegroundPresenter<ForegroundView>() {

    /**
     * Holds the latest check coroutine so a click on another tab can cancel it; each new check
     * overwrites it.
     */
    private var adJob: Job? = null

    /**
     * True only while index 2 is the last clicked tab; the coroutine reads it after its suspension
     * points.
     */
    private var inCurrentTab = false

    private fun execAdCheck() {
            adJob =
                launchUntilEnd {
                    val vip = VipManager.getInstance().getVipInfo()
                    LogUtil.trace("jdoe", "vip" + vip)
                    if (vip != null && vip.isVip) {
                        return@launchUntilEnd
                    }
                    val registerDays = UserManager.getInstance().user.registerDays()
                    // The click is counted before the eligibility test, so ineligible clicks still
                    // count; VIP users return above and are never counted.
                    val clickCount = DayCountManager.getInstance().increaseCount("tab_ad_click", it)
                    LogUtil.trace("jdoe", "有效点击次数" + clickCount)
                    val count = DayCountManager.getInstance().getCount("tab_ad_show", it)
                    LogUtil.trace("jdoe", "广告已经展示次数" + count)
                    // Users registered for 3+ days always qualify; otherwise every second click, while fewer than 8 shows
                    val auth = if (registerDays >= 3) {
                        LogUtil.trace("jdoe", "注册超过3天了")
                        true
                    } else if (clickCount % 2 == 0 && count < 8) {
                        true
                    } else {
                        false
                    }
                    if (!auth) {
                        return@launchUntilEnd
                    }
                    // Conflated, so a ready signal sent before receive() starts is kept; only the
                    // latest value survives.
                    val adsOkChannel = Channel<Int>(Channel.CONFLATED)
                    LogUtil.trace("jdoe", "在不在当前tab"+ inCurrentTab)
                    if(!inCurrentTab){
                        return@launchUntilEnd
                    }
                    // True means the ad was shown immediately; false means the coroutine must wait
                    // for the listener.
                    val tabAdShowed =
                        withContext(ExecPresenter.mainDispatcher) {
                            HellowAdManager.getInstance().showAd(context, 65,
                                object : InterstitialAdManager.IInterstitialListener {
                                    override fun onLoading(i: Int) {
                                        LogUtil.trace("jdoe", i.toString())
                                    }

                                    override fun onLoadFailed(i: Int) {
                                        LogUtil.trace("jdoe", i.toString())
                                        try {
                                            // Closing the channel makes the pending receive()
                                            // below throw instead of waiting forever.
                                            adsOkChannel.close()
                                        } catch (e: Exception) {
                                        }
                                    }

                                    override fun onReady(i: Int) {
                                        LogUtil.trace("jdoe", i.toString())
                                        // Only id 65 wakes the waiting coroutine; readiness of any
                                        // other id is just logged.
                                        if (65 == i)
                                            try {
                                                adsOkChannel.offer(i)
                                            } catch (e: Exception) {
                                            }
                                    }

                                    override fun onClosed(i: Int) {
                                        LogUtil.trace("jdoe", i.toString())

                                    }

                                })
                        }
                    LogUtil.trace("jdoe", "去请求广告" + tabAdShowed)
                    try {
                        if (tabAdShowed) {
                            DayCountManager.getInstance().increaseCount("tab_ad_show", it)
                            return@launchUntilEnd
                        }
                        // Suspends until onReady offers an id or onLoadFailed closes the channel;
                        // a close makes receive throw ClosedReceiveChannelException, which ends
                        // the coroutine after the finally block.
                        val adId = adsOkChannel.receive()
                        // The user may have left the tab while waiting, so the flag is checked
                        // again before showing.
                        if(!inCurrentTab){
                            return@launchUntilEnd
                        }
                        val succ = withContext(ExecPresenter.mainDispatcher) {
                            InterstitialAdManager.getInstance().showReadyAd(adId)
                        }
                        if (succ) DayCountManager.getInstance().increaseCount("tab_ad_show", it)
                    } finally {
                        // Runs on every exit path, so later listener callbacks hit a closed
                        // channel, inside their own try blocks.
                        adsOkChannel.close()
                    }
                }
    }

    fun onTabClick(index: Int) {
        val user = UserManager.getInstance().user

        // Users of type 2 are skipped entirely: neither the flag nor the job is changed.
        if (user.type == 2) {
            return
        }
        inCurrentTab = index == 2
        val inRoomTime = VoiceTimeManager.instance.getTimeObj()?.isInRoomTime
        LogUtil.trace("jdoe", "tab点击" + index + ",时间" + inRoomTime)
        if (index == 2) {
            // Comparing with false means a null time object does not start the check; it starts
            // only when isInRoomTime is explicitly false.
            if (inRoomTime == false)
                execAdCheck()
        } else {
            // Leaving tab 2 cancels a still-active check; inCurrentTab is already false here,
            // which also stops a check that resumes after a suspension.
            adJob?.let {
                if (it.isActive) {
                    it.cancel()
                    InterstitialAdManager.getInstance().setListener(null)
                }
            }
        }
    }

}
