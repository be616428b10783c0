/*
 * Builds the paged list for the newbie contacts tab and adds extra rows to it: a native ad, a
 * live-user entry and a banner or lock row. It also triggers side dialogs for lures, match/VIP
 * offers and VIP expiry. refresh, loadMore and onFilterChanged all go through pLoad, which holds
 * the mutex while syncLoad fetches a page through fetchByPage. fetchByPage may take the prefetched
 * ad from getNextAd. Every ad loaded is tracked in loadedAds, a set shared by loadAd and
 * releaseAds under synchronized, so ads can be released on refresh and on destroy.
 */
package vchat.contacts.main

import android.widget.ImageView
import com.kevin.core.http.net.RestClient
import com.kevin.core.utils.DateUtil
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import vchat.common.ad.AdManager
import vchat.common.ad.IAd
import vchat.common.ad.NativeAdMaker
import vchat.common.constant.NormalContent
import vchat.common.entity.AdItem
import vchat.common.entity.Ads
import vchat.common.entity.NewLiveUserInfo
import vchat.common.lure.LureManager
import vchat.common.manager.ConfigManager
import vchat.common.manager.DayCountManager
import vchat.common.manager.PublicManager
import vchat.common.manager.RewardManager
import vchat.common.manager.UserManager
import vchat.common.manager.VipManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.LocaleException
import vchat.common.mvp.StorageContext
import vchat.contacts.main.MainChildContract.Item
import vchat.contacts.main.filter.Filter
import vchat.contacts.main.filter.filterLiveData
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.min

class NewbiePresenter : AbsChildPresenter() {

    /**
     * Next page to fetch. pLoad resets it to 1 on a non-more load, and syncLoad increments it only
     * after a page has been built.
     */
    private var page = 1
    private var filter: Filter? = null
    private val loadedAds = HashSet<IAd>()

    /**
     * Counts userUpdate runs in this presenter instance. It is not persisted and is reset to 0
     * when the match dialog is shown.
     */
    private var dialogRefreshCount = 0
    /**
     * Reloaded from storage key show_match_dialog_times on every userUpdate, so the in-memory
     * value follows the persisted one.
     */
    private var dialogShowCount = 0//匹配弹出计数

    /**
     * Read again on each access. It is null when the config for slot 59 is missing or not enabled,
     * and callers then skip ads entirely.
     */
    private val adConfig: Ads?
        get() = AdManager.getInstance().getAds(59).takeIf { it?.isEnable == true }
    private val maker: NativeAdMaker by lazy { NativeAdMaker() }

    /**
     * Prefetched ad waiting to be served. releaseAds(false) spares it.
     */
    private var currentAd: IAd? = null

    /**
     * With all=false, every tracked ad except currentAd is released. In both modes the set is then
     * cleared and currentAd, if any, is put back, so it is still tracked for the next release.
     */
    private fun releaseAds(all: Boolean = true) {
        synchronized(loadedAds) {
            for (ad in loadedAds) {
                if (all) {
                    ad.release()
                } else {
                    if (ad != currentAd) {
                        ad.release()
                    }
                }
            }
            loadedAds.clear()
            currentAd?.let {
                loadedAds.add(it)
            }
        }
    }

    /**
     * Any exception from the maker is logged and turned into null. Only ads that load successfully
     * are added to loadedAds.
     */
    private fun loadAd(ads: Ads, adItem: AdItem): IAd? {
        LogUtil.info("yaocheng", "去请求广告" + ads.ad_load_timeout)
        var json: IAd?
        try {
            json = maker.loadAd(ads, adItem)
            synchronized(loadedAds) {
                loadedAds.add(json)
            }
        } catch (e: Exception) {
            LogUtil.e("yaocheng", "呀，加载出问题了", e)
            json = null
        }
        return json
    }

    /**
     * Tries the preferred refreshAd item first, then walks ad_load_list in order and returns the
     * first ad that loads. For example, if refreshAd throws and the list is [A, B] with A
     * throwing, B's ad is returned. Returns null when the config is disabled or every item fails.
     */
    private fun findAd(refreshAd: AdItem?): IAd? {
        val adConfig = adConfig
        if (adConfig != null) {
            val firstAd = if (refreshAd != null) loadAd(adConfig, refreshAd) else null
            if (firstAd != null) {
                return firstAd
            } else {
                adConfig.ad_load_list.forEach {
                    val ad = loadAd(adConfig, it)
                    if (ad != null) {
                        return ad
                    }
                }
                return null
            }
        }
        return null
    }

    /**
     * Prefetches in the background using the current ad's item as the preferred slot. currentAd is
     * replaced only when a new ad actually loads; otherwise the old value stays.
     */
    private fun getNext() {
        LogUtil.info("yaocheng", "去缓存一个")
        val res = launchUntilEnd(false) {
            val ad = findAd(currentAd?.adItem)
            LogUtil.info("yaocheng", "缓存好了？$ad")
            if (ad != null) {
                currentAd = ad
            }
        }
        LogUtil.info("yaocheng", "忙么？" + (res != null))
    }

    /**
     * Every check must pass: at least 3 refreshes, not a charge user, sex 1, the stored show count
     * no more than 20000, no other dialog already shown, and the last show not on today's date.
     * When the dialog was never shown, time is 0.
     */
    private fun shouldShowMatchDialog(refreshTimes: Int, sex: Int, time: Long): Boolean {
        if (refreshTimes < 3) {
            return false
        }
        if (UserManager.getInstance().user.isChargeUser) {
            return false
        }
        if (sex != 1) {
            return false
        }
        if (dialogShowCount > 20000) {
            return false
        }
        if (PublicManager.instance.isDialogShown()) {
            return false
        }
        if (DateUtil.isSameDay(time, System.currentTimeMillis())) {
            return false
        }
        return true
    }

    /**
     * The user flag runs userUpdate first. The VIP-expiry check runs on every call. Holding the
     * mutex keeps two loads from changing page and items at the same time. On any exception, the
     * matching finished callback gets false and the bad-network view is shown.
     */
    private fun pLoad(more: Boolean, user: Boolean) {
        if (user) userUpdate()
        showVipExpire()
        launchExec(false) {
            mutex.withLock {
                withContext(mainDispatcher) {
                    if (more) view?.showLoadingMore()
                    else {
                        view?.showLoading()
                        // The page is reset before syncLoad so that a refresh starts from the
                        // first page.
                        page = 1
                    }
                }
                try {
                    syncLoad(more, it).let { result ->
                        withContext(mainDispatcher) {
                            view?.setItems(result.first)
                            if (result.first.isEmpty()) {//啥也木有了
                                view?.showEmpty()
                            }
                            if (more) view?.onLoadMoreFinished(result.second)
                            else view?.onLoadFinished(result.second)
                            view?.showLock(result.third)
                        }
                    }
                } catch (e: Exception) {
                    LogUtil.e("yaocheng", "", e)
                    withContext(mainDispatcher) {
                        if (more) view?.onLoadMoreFinished(false)
                        else view?.onLoadFinished(false)
                        view?.showBadNetwork()
                    }
                }
            }
        }
    }

    /**
     * The empty listener swallows errors. The counter goes up on every run, but the dialog appears
     * only when expireState is 1 and the counter reads exactly 4 at that moment.
     */
    private fun showVipExpire() {
        launchExec(false, object : ExecPresenter.CoroutineScopeExcetionListener {
            override fun onException(source: Exception, error: LocaleException) {}
        }) {
            VipManager.getInstance().getVipInfo()?.expireState.takeIf { it == 1 }?.let {
                if (NormalContent.vipExpireCheckCount == 4) withContext(mainDispatcher) { view?.showVipExpireDialog() }
            }
            NormalContent.vipExpireCheckCount = NormalContent.vipExpireCheckCount + 1
        }
    }

    private fun userUpdate() {
        launchExec(false, object : ExecPresenter.CoroutineScopeExcetionListener {
            override fun onException(source: Exception, error: LocaleException) {}
        }) {
            val userType = UserManager.getInstance().user.type
            val sex = UserManager.getInstance().user.sex
            LogUtil.info("yaocheng", "用户类型$userType 性别$sex")
            // Lure check for sex 1 and any type other than 2. lastTime defaults to now, so before
            // the first stored check the time difference is 0 and only a zero newbie_get_user
            // count can trigger it.
            if (userType != 2 && sex == 1) {
                val startTime = DayCountManager.getInstance().getCount("newbie_get_user", it)
                val now = System.currentTimeMillis()
                val lastTime = it.storage.getLong("lure_lash_check", now)
                // The config value is in seconds. For example, 600 gives 600000 ms, so the lure
                // reappears after ten minutes.
                if (startTime == 0 || Math.abs(lastTime - now) > 1000L * ConfigManager.getInstance().config.commonConfig.new_bie_user_refresh_time) {
                    PublicManager.instance.setActive(true)
                    onLoadLure(it, now)
                }
            }

            var time: Long = it.storage.getLong("show_match_dialog_time", 0)
            dialogRefreshCount++
            dialogShowCount = it.storage.getInt("show_match_dialog_times", 0)
            // This uses the incremented refresh count and the persisted show count and time read
            // just above.
            if (shouldShowMatchDialog(dialogRefreshCount, sex, time)) {
                resetDialogRefreshCount()
                // The count and timestamp are persisted so the same-day and count limits hold
                // across restarts.
                it.storage.put("show_match_dialog_times", ++dialogShowCount)
                it.storage.put("show_match_dialog_time", System.currentTimeMillis())
                withContext(mainDispatcher) {
                    view?.showVipDialog()
                }
            }
        }
    }


    override fun onFilterChanged(filter: Filter) {
        // Reloads only when the new filter is not equal to the current one, so repeating the same
        // filter does not refetch.
        if (filter != this.filter) {
            this.filter = filter
            refresh(false)
        }
    }

    override fun refresh(cache: Boolean) {
        LogUtil.info("yaocheng1","")
        // The cache argument is passed on as pLoad's user flag, so it decides whether userUpdate
        // runs.
        pLoad(false, cache)
    }

    override fun loadMore() {
        pLoad(true, true)
    }

    override fun onShow() {}


    /**
     * Handled only for the newbie key, and only when the fetcher reports the context as unlocked.
     */
    override fun handleCountEvent(event: RewardManager.CountEvent, context: StorageContext) = event.key == "newbie" && fetcher.isUnlocked(context)

    override fun onDestroy() {
        super.onDestroy()
        // All ads are released, including the prefetched currentAd.
        releaseAds()
    }

    /**
     * Returns currentAd if it is still valid, and otherwise drops it and returns null. Either way
     * it starts a prefetch without waiting for it, so the first call with nothing prefetched
     * yields no ad.
     */
    private suspend fun getNextAd(): IAd? {
        var ad: IAd? = null
        if (currentAd != null) {
            if (!currentAd!!.isAdInvalidated) {
                ad = currentAd
                LogUtil.info("yaocheng", "上次广告有效，直接返回")
                getNext()
                return ad
            }
            currentAd = null
        }
        getNext()
        return ad
    }


    /**
     * Returns the page together with an is-empty flag. Users of type 2 and empty pages get no ad
     * and do not bump the newbie_get count.
     */
    private suspend fun fetchByPage(page: Int, c: StorageContext): Pair<List<Item>, Boolean> {
        val value = filterLiveData().value
        var list = if (value != null) fetcher.load(page, value, c) else listOf()
        LogUtil.info("yaocheng", "用户类型" + UserManager.getInstance().user.type + " 返回数量" + list.size)
        if (UserManager.getInstance().user.type == 2 || list.isEmpty()) {
            return list to list.isEmpty()
        }
        val newList = ArrayList<Item>()
        newList.addAll(list)
        val nums = DayCountManager.getInstance().increaseCount("newbie_get", c)
        LogUtil.info("yaocheng", "历史刷新次数$nums")
        val ads = adConfig ?: return newList to newList.isEmpty()
        // With newbie_refresh_time 3 and interval 2: nums 4 gives noAdNums 1 and (0)%3 == 0, so an
        // ad is shown. nums 5 and 6 are skipped, and nums 7 gives 3%3 == 0, so an ad is shown
        // again. An interval of 0 puts an ad on every fetch after the free ones.
        val noAdNums = nums - ads.newbie_refresh_time
        LogUtil.info("yaocheng", "排除掉自由次数$noAdNums ad_position:${ads.ad_position}")
        if (noAdNums > 0 && ads.ad_position > 0) {
            val interval = ads.newbie_refresh_time_interval
            LogUtil.info("yaocheng", "间隔$interval")
            if (interval != 0 && (noAdNums - 1) % (interval + 1) != 0) {
                return newList to newList.isEmpty()
            }
            val ad = getNextAd()
            if (ad != null) {
                // ad_position is 1-based and clamped to the list. For example, size 5 with
                // ad_position 10 gives index 5 (appended), and ad_position 1 gives index 0.
                val position = max(min(newList.size, ads.ad_position - 1), 0)
                newList.add(position, Item(3, null, ad, maker))
            }
        }
        return newList to newList.isEmpty()
    }

    fun resetDialogRefreshCount() {
        dialogRefreshCount = 0
    }

    /**
     * Loads up to three cover avatars in parallel and waits for all of them. The count and check
     * time are recorded, and the dialog shown, only when at least three cover users exist.
     * Otherwise nothing is stored, and a later userUpdate can try again.
     */
    private suspend fun onLoadLure(context: StorageContext, time: Long) {
        val data = LureManager.getInstance().fetchLureInfo(1)
        val count = min(data.covers.coverUsers.size, 3)
        val cons = ArrayList<Deferred<ImageView>>()
        for (i in 0 until count) {
            cons.add(async {
                suspendCancellableCoroutine<ImageView> { cont ->
                    vchat.common.async.loadIntoUseFitWidth(
                            image = data.covers.coverUsers[i].avatarUrl,
                            onFinish = {
                                if (cont.isActive) cont.resume(it)
                            }
                    )
                }
            })
        }
        cons.forEach { it.await() }
        if (data.covers.coverUsers.size >= 3) {
            DayCountManager.getInstance().increaseCount("newbie_get_user", context)
            context.storage.put("lure_lash_check", time)
            withContext(mainDispatcher) {
                view?.showLureDialog(data)
            }
        }
    }

    /**
     * c means load more. On a refresh, the accumulated items are cleared and non-current ads are
     * released on the main thread before the first page is fetched.
     */
    private suspend fun syncLoad(c: Boolean, d: StorageContext): Triple<List<Item>, Boolean, Boolean> {
        return blockUntil(c) {
            if (!c) {
                items.clear()
                withContext(mainDispatcher) {
                    releaseAds(false)
                }
            }
            val pageResult = fetchByPage(page, d)
            items.addAll(pageResult.first)

            if (!c) {
                if (!UserManager.getInstance().user.isMcnUser) {
                    val newBieResponse = RestClient.builder().let {
                        it.url("/xchat/user/userApi/GetNewbieLiveUserEnterInfo")
                        it.build(NewLiveUserInfo::class.java).execute()
                    }
                    // The server position is 1-based. For example, position 3 becomes index 2 and
                    // needs at least 3 items. The entry is added only on a refresh, for non-MCN
                    // users, with a non-empty list and a server position of 2 or more.
                    var position = newBieResponse.position - 1
                    if (newBieResponse.list?.size ?: 0 > 0 && position > 0 && items.size > position) {
                        items.add(position, Item(4, null, null, null, newBieResponse))
                    }
                }
            }

            // Banner and lock rows go into this copy only, so neither the cached items nor the
            // saved list contain them.
            val result = ArrayList<Item>()
            result.addAll(items)
            // This is reached only when the fetch succeeded, so a failed page is requested again
            // on the next load.
            page++
            fetcher.save(items, d)
            var hasBanner = false
            // For locked contexts with a non-empty result, a type 0 row is put at the head. When
            // 10 or more items have accumulated, a type 1 row carrying the last row's userItem is
            // also added at the end.
            if (!result.isEmpty() && !fetcher.isUnlocked(d)) {
                result.add(0, Item(0, null))
                hasBanner = true
                if (items.size >= 10) {
                    val item = Item(
                            1,
                            result.lastOrNull()?.userItem
                    )
                    result.add(item)
                }
            }
            // The second value is fetchByPage's is-empty flag, passed on to the finished
            // callbacks. The third tells the view whether to show the lock.
            Triple(result, pageResult.second, hasBanner)
        }
    }
}
