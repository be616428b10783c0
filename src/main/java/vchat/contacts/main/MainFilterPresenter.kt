/*
 * Runs background work for the main filter screen and passes each result to the view. Most load
 * methods wrap a server request or a manager call in an Exec handed to execInternal: compute
 * produces the value, onResult receives it, and reportError receives failures. The rest launch a
 * coroutine with launchUntilEnd or launchExec and then switch to ExecPresenter.mainDispatcher
 * before calling the view. Results come back through view callbacks, except for the synchronous
 * checks shouldShowTreasureBox, isRewardAdMissing and getCountries. The countries field is filled
 * by loadData and read by getCountries, so getCountries returns null until loadData has run.
 */
package vchat.contacts.main

import android.text.format.DateUtils
import com.blankj.utilcode.util.SPUtils
import com.kevin.core.http.net.RestClient
import com.kevin.core.http.net.RestClientBuilder
import com.kevin.core.utils.DateUtil
import com.kevin.core.utils.LogUtil
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import vchat.common.ad.reward.RewardAdHandle
import vchat.common.entity.AnchorResponse
import vchat.common.entity.InviteResponnse
import vchat.common.entity.LiveShowConfig
import vchat.common.entity.LureInfo
import vchat.common.entity.McnRec
import vchat.common.entity.NightClubConfig
import vchat.common.entity.response.DrawVideoInfo
import vchat.common.live.LiveShowManager
import vchat.common.live.NightClubManager
import vchat.common.lure.LureManager
import vchat.common.manager.CountryManager
import vchat.common.manager.DayCountManager
import vchat.common.manager.UserManager
import vchat.common.manager.VipManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.LocaleException
import vchat.common.widget.dialog.TipsNormalDialog
import vchat.contacts.R

class MainFilterPresenter : MainFilterContract.Presenter() {

    /**
     * Created on first use, so the context is read only when the first SVGA file is decoded;
     * checkVipLimit is the only caller in this class.
     */
    private val parse: SVGAParser by lazy {
        SVGAParser(context)
    }

    override fun checkGameIcon() {
        // The value launchUntilEnd passes in as it goes to DayCountManager with the same
        // game_icon_click key that clickGameIcon increments, so the two methods share one counter.
        launchUntilEnd(false) {
            // The game icon hint stays visible until it was clicked today
            val show = DayCountManager.getInstance().getCount("game_icon_click", it) == 0
            // The view is called on the main dispatcher with true as the second argument, while
            // clickGameIcon passes false when it hides the icon.
            withContext(ExecPresenter.mainDispatcher) {
                mView?.showGameIcon(show, true)
            }
        }
    }

    override fun checkVipLimit() {
        // Any exception in the block reaches this listener, which passes null, so a failed user,
        // VIP or lure fetch looks to the view like a user who does not qualify.
        launchUntilEnd(false, object : ExecPresenter.CoroutineScopeExcetionListener {
            override fun onException(source: Exception, error: LocaleException) {
                mView?.showVipLimit(null)
            }
        }) {
            val type = UserManager.getInstance().user.type
            val gender = UserManager.getInstance().user.sex
            val vip = VipManager.getInstance().fetchVipInfo().isVip
            LogUtil.d("dev_debug","用户类型"+type+" 性别"+gender+" vip"+vip)
            // Only a user whose type is not 2, whose sex is 1 and who is not VIP gets past this
            // check; every other case falls through to showVipLimit(null) at the end.
            if (type != 2 && gender == 1 && !vip) {
                val info = LureManager.getInstance().fetchLureInfo(3)
                // At least three cover users are needed; with two, null is shown exactly as for a
                // user who does not qualify.
                if (info.covers.coverUsers.size >= 3) {
                    // Decoding runs on its own and reports through onSvgaLoaded apart from
                    // showVipLimit, so the view may get the animation before or after the lure
                    // info; on a decode error only a log line is written.
                    parse.decodeFromAssets("vip_limit.svga", object : SVGAParser.ParseCompletion {
                        override fun onComplete(videoItem: SVGAVideoEntity) {
                            LogUtil.d("dev_debug","加载好了"+videoItem)
                            mView?.onSvgaLoaded(videoItem)
                        }

                        override fun onError() {
                            LogUtil.d("dev_debug","加载失败")
                        }
                    })
                    withContext(ExecPresenter.mainDispatcher) {
                        mView?.showVipLimit(info)
                    }
                    // Returning here skips the final showVipLimit(null), so each run calls
                    // showVipLimit exactly once.
                    return@launchUntilEnd
                }
            }
            withContext(ExecPresenter.mainDispatcher) {
                mView?.showVipLimit(null)
            }
        }
    }

    override fun clickGameIcon() {
        launchUntilEnd(false) {
            val count = DayCountManager.getInstance().increaseCount("game_icon_click", it)
            // The icon is hidden only when the returned count is 1; any other returned value
            // leaves it as it is.
            if (count == 1) {
                // The hide step waits two seconds after the click.
                delay(2000)
                withContext(ExecPresenter.mainDispatcher) {
                    mView?.showGameIcon(false,false)
                }
            }
        }
    }

    override fun bindInviteCode(inviteCode: String?, inviteFrom: String?) {
        execInternal(object : Exec<InviteResponnse>(false) {

            override fun compute(): InviteResponnse {
                // A null or empty inviteFrom is sent as from=code, so the request always carries a
                // from value.
                val restClientBuilder = RestClientBuilder.builder()
                        .url("/xchat/user/userApi/BindInviteCode")
                        .params("invite_code", inviteCode)
                        .params("from", if (inviteFrom.isNullOrEmpty()) "code" else inviteFrom)
                return restClientBuilder.build(InviteResponnse::class.java).request()
            }

            override fun onResult(res: InviteResponnse) {
                mView.onCommitInviteCode(res)
            }
        })
    }


    override fun loadInviteCallCharge() {
        execInternal(object : Exec<InviteResponnse>(false) {

            override fun compute(): InviteResponnse {
                val restClientBuilder = RestClientBuilder.builder()
                        .url("/xchat/user/userApi/InviteCallCharge")
                return restClientBuilder.build(InviteResponnse::class.java).request()
            }

            override fun onResult(res: InviteResponnse) {
                mView?.onInviteCallCharge(res)
            }
        })
    }

    override fun loadFreeVideo() {
        execInternal(object : Exec<DrawVideoInfo?>(false) {

            override fun compute(): DrawVideoInfo? {
                val restClientBuilder = RestClientBuilder.builder()
                        .url("/xchat.paycenter/payCenterApi/drawFreeVideo")
                return restClientBuilder.build(DrawVideoInfo::class.java).request()
            }

            // Only the error code is passed on, and only while a view is attached; nothing else is
            // done with the error.
            override fun reportError(error: LocaleException) {
                if (isViewAttached()) {
                    mView.onDrawError(error.code)
                }
            }

            override fun onResult(info: DrawVideoInfo?) {
                if (isViewAttached()) {
                    mView.onDrawVideo(info)
                }
            }
        })
    }

    /**
     * videoId and nextPage are not sent to the server; they are handed back with the response so
     * the view can match the result to its call.
     */
    override fun loadFreeVideoMcn(videoId: Int?, nextPage: Boolean) {
        execInternal(object : Exec<AnchorResponse>(false) {

            override fun compute(): AnchorResponse {
                val restClientBuilder = RestClientBuilder.builder()
                        .url("/xchat.user/userApi/getFreeVideoMcn")
                return restClientBuilder.build(AnchorResponse::class.java).request()
            }

            override fun onResult(res: AnchorResponse) {
                mView?.onFreeVideoMcn(res, videoId, nextPage)
            }
        })
    }

    /**
     * Cancelled by cancelLoading; while it is null there is nothing to cancel.
     */
    private var loadJob: Job? = null

    override fun refreshVipInfo() {
        execInternal(object : Exec<VipManager.VipInfo?>(false) {

            override fun compute(): VipManager.VipInfo? {
                return VipManager.getInstance().fetchVipInfo()
            }

            // The empty override replaces the default handling, so a failed refresh reaches
            // neither the view nor the default handler.
            override fun reportError(error: LocaleException) {

            }

            override fun onResult(info: VipManager.VipInfo?) {
                // A null info is dropped just like a detached view.
                if (isViewAttached() && info != null) {
                    mView.onRefreshVipInfo(info)
                }
            }
        })
    }

    override fun loadMcnRec() {
        execInternal(object : Exec<McnRec>(false) {

            override fun compute(): McnRec {
                val restClientBuilder = RestClientBuilder.builder()
                        .url("/xchat.user/userApi/GetHeaderMcnRec")
                return restClientBuilder.build(McnRec::class.java).request()
            }

            override fun onResult(res: McnRec) {
                mView.onMcnRec(res)
            }
        })
    }

    override fun loadInvitee() {
        execInternal(object : Exec<InviteResponnse>(false) {

            override fun compute(): InviteResponnse {
                val restClientBuilder = RestClientBuilder.builder()
                        .url("/xchat/user/userApi/GetInvitee")
                return restClientBuilder.build(InviteResponnse::class.java).request()
            }

            // Failures are ignored, so onPullNewUser is called only when the request succeeds.
            override fun reportError(error: LocaleException) {

            }

            override fun onResult(res: InviteResponnse) {
                mView?.onPullNewUser(res)
            }
        })
    }

    override fun loadNightClubConfig() {
        execInternal(object : Exec<NightClubConfig?>(false) {

            override fun compute(): NightClubConfig? {
                return NightClubManager.getInstance().fetchConfig()
            }

            override fun onResult(config: NightClubConfig?) {
                if (isViewAttached() && config != null) {
                    mView.onNightClubConfigLoaded(config)
                }
            }
        })
    }

    /**
     * Set only by loadData.
     */
    private var countries: List<CountryManager.Country>? = null

    override fun getCountries(): List<CountryManager.Country>? {
        return countries
    }

    override fun loadLiveConfig() {
        // The config is stored in LiveShowManager before the view hears of it, and openLiveShow's
        // error handler later reads its startTime from there.
        launchExec(false) {
            val config = RestClient.builder()
                    .url("/xchat/user/userApi/LiveConfig")
                    .build(LiveShowConfig::class.java).request()
            LiveShowManager.getInstance().updateConfig(config)
            withContext(ExecPresenter.mainDispatcher) {
                mView?.onLiveShowConfig(config)
            }
        }
    }

    override fun refreshVipStatus() {
        execInternal(object : Exec<VipManager.VipInfo?>(false) {
            // Fetches the same info as refreshVipInfo, but here a failure calls onVipStatusError
            // and a result goes to onGotVipInfo.
            override fun reportError(error: LocaleException) {
                mView.onVipStatusError()
            }

            override fun compute(): VipManager.VipInfo? {
                return VipManager.getInstance().fetchVipInfo()
            }

            override fun onResult(info: VipManager.VipInfo?) {
                if (isViewAttached() && info != null) {
                    mView.onGotVipInfo(info)
                }
            }
        })
    }

    override fun isRewardAdMissing(): Boolean {
        return !RewardAdHandle.getInstance().isAdReady()
    }

    override fun loadData() {
        launchUntilEnd(false) {
            val countries = CountryManager.instance.searchCountryList2
            // Uses getVipInfo, not the fetchVipInfo that the other methods in this class call.
            val vipInfo = VipManager.getInstance().getVipInfo()
            // Stored before the view is called, so getCountries already returns this list while
            // onDataGet runs.
            this@MainFilterPresenter.countries = countries

            withContext(ExecPresenter.mainDispatcher) {
                mView?.onDataGet(countries,vipInfo)
            }
        }
    }

    override fun shouldShowTreasureBox(): Boolean {
        val userId = UserManager.getInstance().user.userId
        // The time is kept per user in an SPUtils store named after the user id; when the key is
        // absent, getLong returns a default that is not positive.
        var registerTime = SPUtils.getInstance(userId.toString()).getLong("KEY_REGISTER_TIME")
        // The first call for a user stores the current time, so the box stays hidden for the rest
        // of that day and shows from the next calendar day on.
        if (registerTime <= 0) {
            //注册时间为空
            registerTime = System.currentTimeMillis()
            SPUtils.getInstance(userId.toString()).put("KEY_REGISTER_TIME", registerTime)
        }
        LogUtil.i("dev_mainad", "registerTime:$registerTime")
        // isToday checks against the device's local date, so the result flips at local midnight: a
        // time stored at 23:50 gives false, and ten minutes later it gives true.
        if (!DateUtils.isToday(registerTime)) {
            LogUtil.i("dev_mainad","不是当天，显示宝箱")
            return true
        }else{
            LogUtil.i("dev_mainad","是当天，不显示宝箱")
            return false
        }
    }

    override fun prepareLure(info: LureInfo, isEnter: Boolean) {
        val users = info.covers
        // flowPage picks a page of three cover users; with flowPage 2, from is 6 and to is 9, so
        // the slice holds indices 6 to 8.
        val from = users.flowPage * 3
        val to = (users.flowPage + 1) * 3
        // With fewer users than to, for example 8 users on page 2, the method returns without
        // showing anything, which also keeps subList in range.
        if (to > users.coverUsers.size) return
        val cachedUsers = users.coverUsers.subList(from, to)
        // cached is true only when each of the three covers already has a local file that exists.
        val cached = cachedUsers.all {
            it.nativeFile?.exists() == true
        }
        LogUtil.d("dev_debug","上次播放到"+users.flowPage)
        // The first argument is true only when entering and some cover is missing; each download
        // is awaited, so a failing download ends the block before showLureDialog is reached.
        launchUntilEnd(isEnter && !cached) {
            // Cache every cover of the current page before handing the lure to the view
            cachedUsers.map { users -> async { LureManager.getInstance().downloadCoverVideo(users) } }
                    .forEach { it.await() }
            LogUtil.d("dev_debug","缓存好了，放行")
            withContext(ExecPresenter.mainDispatcher) {
                mView?.showLureDialog(info)
            }
        }
    }

    override fun openLiveShow() {
        // Uses Exec's no-argument constructor, unlike every other Exec here; compute returns true
        // once openShow returns without throwing, and only then does onResult enter the room.
        execInternal(object : Exec<Boolean?>() {

            override fun compute(): Boolean? {
                LiveShowManager.getInstance().openShow()
                return true
            }

            override fun reportError(error: LocaleException) {
                // With error code 2552 and an attached view, a dialog showing the start time
                // replaces the default report; if no config has been loaded, the error produces no
                // message at all.
                if (error.code == 2552 && isViewAttached()) {
                    val liveShowInfo = LiveShowManager.getInstance().getConfig()
                    if (liveShowInfo != null) {
                        // startTime is multiplied by 1000 before formatting as hours and minutes,
                        // so 3600 becomes 3600000.
                        val startTime = liveShowInfo.startTime * 1000L
                        TipsNormalDialog(context, context.getString(R.string.live_will_open_at_pm,
                                DateUtil.format(startTime, DateUtil.FORMAT_HH_MM))).show()
                    }
                } else {
                    super.reportError(error)
                }
            }

            override fun onResult(b: Boolean?) {
                LiveShowManager.getInstance().enterRoom()
            }
        })
    }

    override fun cancelLoading() {
        // Does nothing while loadJob is null.
        loadJob?.cancel()
    }
}
