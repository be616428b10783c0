/*
 * Hosts the newbie and nearby tabs on top of RcmdBaseFragment. It also manages the header entries
 * around them: video match, games, live, the reward-ad box, the turntable, free calls, the
 * pull-new banner and a horizontal recommendation row. initView runs initLazy, which wires the
 * views and fires the first presenter loads. Results come back through the View callbacks, and
 * EventBus events registered in initView trigger further reloads. Fields carry state between
 * steps: calleeUid is set before refreshVipInfo so onRefreshVipInfo can place the call, callee and
 * videoUrl feed the pull-new dialog, balance decides whether the banner returns, and
 * lureShowPending with lureInfo delays the lure until VIP limits arrive.
 */
package vchat.contacts.main

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.innotech.deercommon.base.BaseActivity
import com.innotech.deercommon.utils.StatusBarUtil
import com.kevin.core.app.AppManager
import com.kevin.core.app.KlCore
import com.kevin.core.imageloader.FaceImageView
import com.kevin.core.utils.DateUtil
import com.kevin.core.utils.DensityUtil
import com.kevin.core.utils.LogUtil
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import kotlinx.android.synthetic.main.main_content_fragment2.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vchat.common.ad.had.HellowAdManager
import vchat.common.ad.reward.RewardAdHandle
import vchat.common.ad.reward.RewardAdManager
import vchat.common.analytics.Analytics
import vchat.common.call.CallPresenter
import vchat.common.click
import vchat.common.constant.NormalContent
import vchat.common.entity.AnchorResponse
import vchat.common.entity.InviteResponnse
import vchat.common.entity.LiveShowConfig
import vchat.common.entity.LureInfo
import vchat.common.entity.McnRec
import vchat.common.entity.NightClubConfig
import vchat.common.entity.ProductInfo
import vchat.common.entity.response.ConfigInfo
import vchat.common.entity.response.DrawVideoInfo
import vchat.common.event.Ad10CountChangeEvent
import vchat.common.event.CutChargeEvent
import vchat.common.event.GotAdsEvent
import vchat.common.event.LureDialogEvent
import vchat.common.event.PullNewEvent
import vchat.common.event.VideoCallEndEvent
import vchat.common.greendao.user.User
import vchat.common.helper.PermissionHelper
import vchat.common.live.NightClubManager
import vchat.common.lure.LureManager
import vchat.common.manager.ConfigManager
import vchat.common.manager.CountryManager
import vchat.common.manager.InviteNewManager
import vchat.common.manager.LocalH5Provider
import vchat.common.manager.SchemeManager
import vchat.common.manager.UserManager
import vchat.common.manager.VipChangeEvent
import vchat.common.manager.VipManager
import vchat.common.video.VideoMatchManager
import vchat.common.widget.CommonToast
import vchat.common.widget.dialog.DialogBtnListener
import vchat.common.widget.dialog.PullNewDialog
import vchat.common.widget.dialog.SorryDialog
import vchat.common.widget.dialog.TurnTableDialog
import vchat.common.widget.dialog.VerticalTipsDialog
import vchat.common.widget.dialog.VipBonusDialog
import vchat.common.widget.main.MainTabLangView
import vchat.contacts.R
import vchat.contacts.lure.LureDialog
import vchat.contacts.main.filter.CountryListActivity
import vchat.contacts.main.filter.Filter
import vchat.contacts.main.filter.FilterDialog
import vchat.contacts.main.filter.filterLiveData
import vchat.contacts.main.filter.filterUserId
import vchat.contacts.main.filter.loadFilter
import vchat.contacts.main.filter.saveFilter
import vchat.contacts.main.filter.saveFilterUserId
import vchat.contacts.match.NightClubPresenter
import vchat.contacts.match.contract.NightClubContract
import vchat.contacts.recommended.RcmdBaseFragment

/**
 * description ：新人榜&附近聊
 */
class MainContentFragment : RcmdBaseFragment<MainFilterContract.Presenter>(), MainFilterContract.View, NightClubContract.View {


    /**
     * The main presenter; the night-club and call presenters reached through getExtendPresenter
     * are registered separately in onCreateExtendPresenters.
     */
    override fun createPresenter(): MainFilterContract.Presenter {
        return MainFilterPresenter()
    }

    /**
     * Built on first use and reused, so the country result handled in onActivityResult updates the
     * same dialog the user opened from onDataGet.
     */
    private val dialog by lazy {
        FilterDialog(context)
    }


    /**
     * The order must match getTabFragmentClass: index 0 is the newbie tab and index 1 the nearby
     * tab.
     */
    override fun getTabTitles(): Array<String> {
        return arrayOf(
            KlCore.getApplicationContext().getString(R.string.newbie_title),
            KlCore.getApplicationContext().getString(R.string.nearby_title)
        )
    }

    /**
     * Every position other than 0 maps to NearbyFragment, so a third title would also open a
     * NearbyFragment.
     */
    override fun getTabFragmentClass(position: Int): Class<out Fragment> {
        return when (position) {
            0 -> NewbieFragment::class.java
            else -> NearbyFragment::class.java
        }
    }

    /**
     * Sends a page_end event tagged with the page name of the tab at the given position;
     * onTabClicked sends the matching page_start.
     */
    override fun onTabSelected(position: Int) {
        super.onTabSelected(position)
        when (position) {
            0 -> {
                Analytics.instance.trackEvent("11", "page_end", mapOf(Pair("page", "newbie")))

            }
            else -> {
                Analytics.instance.trackEvent("12", "page_end", mapOf(Pair("page", "nearby")))

            }
        }

    }

    /**
     * Handles the result of CountryListActivity, which onSelectCountry starts with request code
     * 200. The returned codes are matched against the presenter's country list by id, and the
     * matches become the dialog's selection. For example, codes {1, 3} against countries with ids
     * 1, 2 and 3 select the first and third. If the presenter has no list yet, the result is
     * dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 200 && data != null) {
            val dataList = presenter.getCountries() ?: return
            val lastSelected = HashSet<CountryManager.Country>()
            // A set makes each contains check cheap and merges duplicate codes.
            val lastCodes = CountryListActivity.getSelectedCodes(data).toSet()

            dataList.forEach {
                if (lastCodes.contains(it.id))
                    lastSelected.add(it)
            }
            dialog.updateCountries(dataList, lastSelected)
        }
    }

    override fun onTabClicked(position: Int) {
        super.onTabClicked(position)
        if (position == 0)
            Analytics.instance.trackEvent("11", "page_start", mapOf(Pair("page", "newbie")))
        else
            Analytics.instance.trackEvent("12", "page_start", mapOf(Pair("page", "nearby")))
    }

    /**
     * The filter menu appears only on the newbie page; initLazy applies the same rule to the
     * starting page.
     */
    override fun onPageChanged(currentPos: Int) {
        super.onPageChanged(currentPos)
        menu?.visibility = if (currentPos == 0) View.VISIBLE else View.GONE
    }

    /**
     * Repeats the loads that initLazy fires at startup, plus a VIP status refresh, so the header
     * can be reloaded without recreating the view.
     */
    fun refreshData() {
        presenter.checkVipLimit()
        presenter.loadNightClubConfig()
        presenter.loadLiveConfig()
        presenter.refreshVipStatus()
        presenter.loadInvitee()

    }

    /**
     * Built once on first access and attached to rv_recommend in onMcnRec. Each row binds the
     * avatar, the nickname and one status line, and registers the avatar and call button as child
     * click targets.
     */
    private val mRecommendAdapter: BaseQuickAdapter<AnchorResponse, BaseViewHolder>? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        object : BaseQuickAdapter<AnchorResponse, BaseViewHolder>(R.layout.adapter_recommend_item) {
            override fun convert(helper: BaseViewHolder?, item: AnchorResponse?) {
                helper?.apply {
                    getView<FaceImageView>(R.id.fvAnchor)?.loadUrl(item?.avatar)
                    setText(R.id.tvAnchorName, item?.nickname)
                    val vStatus = getView<View>(R.id.vStatus)
                    val tvOnline = getView<TextView>(R.id.tvOnline)
                    // Despite its name, is_online is true when the anchor has no skill tags. In
                    // that case the dot is shown and coloured from item.is_online, where 1 means
                    // Online and anything else Offline. An anchor with tags instead hides the dot
                    // and shows its first tag's label.
                    val is_online = item?.mcn_skill_tags.isNullOrEmpty()
                    if (is_online) {
                        vStatus?.visibility = View.VISIBLE

                        if (item?.is_online == 1) {
                            tvOnline?.text = "Online"
                            val drawable =
                                ContextCompat.getDrawable(
                                    this@MainContentFragment.requireActivity(),
                                    R.drawable.common_circle_green_bg
                                )
                            vStatus?.background = drawable
                        } else {
                            val drawable =
                                ContextCompat.getDrawable(
                                    this@MainContentFragment.requireActivity(),
                                    R.drawable.common_circle_gray_bg
                                )
                            vStatus?.background = drawable
                            tvOnline?.text = "Offline"

                        }

                    } else {

                        // The first tag is turned into a string and looked up in skillTagMap,
                        // which onMcnRec fills. If the map or the key is missing, the text is set
                        // to null.
                        val tag = skillTagMap?.run { get(item?.mcn_skill_tags?.get(0).toString()) }
                        vStatus?.visibility = View.GONE
                        tvOnline?.text = tag

                    }
                    // These ids are routed to the child click listener that onMcnRec installs.
                    addOnClickListener(R.id.fvAnchor, R.id.iv_call)

                }
            }

        }

    }


    /**
     * EventBus registration here is balanced by the unregister in onDestroy, not in onDestroyView.
     */
    override fun initView(view: View?) {
        super.initView(view)
        initLazy(view)
        EventBus.getDefault().register(this)
        val bindCode = InviteNewManager.getBindCode()
        LogUtil.debug("mira", "init=" + InviteNewManager.getInviteCode() + bindCode)

    }


    /**
     * Nullable flag read in setUserVisibleHint; the current page is reset to 0 only while it holds
     * true.
     */
    private var firstVisible: Boolean? = true

    /**
     * This can be called before the presenter exists, which is why the refresh uses a safe call.
     * Each time the fragment becomes visible, the VIP status is reloaded.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (firstVisible != null && firstVisible!! && isVisibleToUser) {
            NormalContent.setCurrentPage(0)
        }


        if (isVisibleToUser) {
            LogUtil.debug("mira", "=====re setUserVisibleHint")
            presenter?.refreshVipStatus()
        }


    }

    /**
     * paused is read by the reward ad's onClosed so that ads are not refilled while the fragment
     * is in the background.
     */
    override fun onPause() {
        super.onPause()
        paused = true
    }

    /**
     * Every return to the foreground reloads the VIP status, so the free-call entry and the bonus
     * dialog follow changes made on other screens.
     */
    override fun onResume() {
        super.onResume()
        paused = false
        presenter.refreshVipStatus()
        LogUtil.debug("mira", "=====onResume")
    }


    /**
     * callee and videoUrl are both set from invite responses in onPullNewUser and
     * onCommitInviteCode. The pull-new dialog's button starts the fake video call only when both
     * are present.
     */
    private var callee: User? = null
    private var videoUrl: String? = null

    /**
     * Set by a pending scheme of type 1 or by LureDialogEvent, and cleared by showVipLimit once
     * the lure has been prepared.
     */
    private var lureShowPending: Boolean = false

    /**
     * Holds the dialog shown last, so showLureDialog and a successful payment can dismiss it
     * before anything replaces it.
     */
    private var lureDialog: LureDialog? = null

    /**
     * The treasure-box entry: updateAdEntry sets its visibility and image, and bindAdClick sets
     * its click.
     */
    private var adEnterView: FaceImageView? = null
    private var turnTableDialog: TurnTableDialog? = null
    private var vipBonusDialog: VipBonusDialog? = null
    private var pullNewDialog: PullNewDialog? = null

    //钓鱼视频
    private var lureInfo: LureInfo? = null

    /**
     * initLazy and GotAdsEvent both call initAd; this flag makes only the first call take effect.
     */
    private var adInited = false

    /**
     * Read once from config in initLazy and walked in onNightClubConfigLoaded to style the header
     * tabs.
     */
    private var headerBannerSettings: List<ConfigInfo.HeaderBannerSetting>? = null

    private var nightClubConfig: NightClubConfig? = null

    /**
     * Index of the image liveAnimRunnable showed last. showPullNewDialog uses it to pick the
     * dialog image at the same position in beautyIconMap.
     */
    var bannerIndex: Int = 0

    /**
     * Sets up listeners and visibility by user type, then fires the first loads. The pending
     * scheme is handled and cleared here, so it acts only once.
     */
    private fun initLazy(view: View?) {
        val menu = view?.findViewById<View>(R.id.menu)
        val rootView = view?.findViewById<View>(R.id.root_view)
        val video_match_group = view?.findViewById<View>(R.id.realy_group)
        adEnterView = view?.findViewById(R.id.ad_enter)
        main_tab_lang1?.setIcon(R.mipmap.ic_video_quick_date_lang)
        main_tab_lang2?.setIcon(R.mipmap.ic_lucke_games)

        // The match screen opens only after the camera, microphone and storage permission groups
        // are granted; a denial does nothing.
        main_tab_lang1?.setOnClickListener {
            val permissionHelper = PermissionHelper(activity)
            permissionHelper.setOnGrantedListener { permission ->
                ARouter.getInstance().build("/contacts/match/night_matching").withBoolean("is_auto_match", true).navigation(activity)
            }
            permissionHelper.setDeniedListener { permission, rationale, requestCode -> }
            permissionHelper.request(
                "android.permission-group.CAMERA",
                "android.permission-group.MICROPHONE",
                "android.permission-group.STORAGE")
        }

        // Default click for the game tab; showGameIcon replaces it once the night-club config has
        // loaded.
        main_tab_lang2?.setOnClickListener {
            LocalH5Provider.getInstance().openGameCenter(activity, "", "109")

        }


        headerBannerSettings = ConfigManager.getInstance().config.headerBannerSetting
        // The top padding equals the status bar height, and the bottom padding is 56dp converted
        // to pixels for this screen's density.
        rootView?.setPadding(0, StatusBarUtil.getStatusBarHeight(context), 0, DensityUtil.dip2px(context, 56f))
        tabLayout.setPadding(DensityUtil.dip2px(context, 16f), 0, DensityUtil.dip2px(context, 10f), 0)
        menu?.setOnClickListener {
            presenter.loadData()
            Analytics.instance.trackClick("113")
        }
        menu?.visibility = if (viewPager.currentItem == 0) View.VISIBLE else View.GONE

        LogUtil.info("alex_mainad", "create initAd")
        // After this call sets adInited, the initAd call from a later GotAdsEvent does nothing.
        initAd()
        // Pending type 0 switches to the nearby tab after 2000 ms. Type 1 defers the lure until
        // showVipLimit delivers lure info. Any other type is only cleared.
        if (SchemeManager.getInstance().hasPendingMainPage()) {
            when (SchemeManager.getInstance().getPendingType()) {
                0 -> {
                    viewPager.postDelayed({
                        viewPager.currentItem = 1
                    }, 2000)
                }
                1 -> {
                    lureShowPending = true
                }
            }
            SchemeManager.getInstance().clearPendingUrl()
        }

        // Same permission flow as the match tab; the live show opens only when the groups are
        // granted.
        ivLive.setOnClickListener {
            val permissionHelper = PermissionHelper(activity)
            permissionHelper.setOnGrantedListener { permission -> presenter.openLiveShow() }
            permissionHelper.setDeniedListener { permission, rationale, requestCode -> }
            permissionHelper.request(
                "android.permission-group.CAMERA",
                "android.permission-group.MICROPHONE",
                "android.permission-group.STORAGE"
            )

        }

        // For MCN users the realy_group is hidden, rlTop is shown, and pull_new.svga is decoded
        // into iv_start_live, which starts from frame 0. Decode errors are ignored.
        if (UserManager.getInstance().user.isMcnUser()) {
            video_match_group?.visibility = View.GONE
            rlTop?.visibility = View.VISIBLE
            val parser = SVGAParser(activity)
            parser.decodeFromAssets(

                "pull_new.svga",

                object : SVGAParser.ParseCompletion {

                    @RequiresApi(Build.VERSION_CODES.P)
                    override fun onComplete(videoItem: SVGAVideoEntity) {
                        iv_start_live?.setVideoItem(videoItem)
                        iv_start_live?.stepToFrame(0, true)

                    }

                    override fun onError() {
                    }
                })
        } else {
            // In both branches tvOnline is constrained below main_tab_lang1; only realy_group's
            // visibility depends on show_video_match_banner.
            rcv.visibility = View.VISIBLE
            val layoutParams = (tvOnline?.layoutParams as? ConstraintLayout.LayoutParams)
            if (ConfigManager.getInstance().config.show_video_match_banner) {
                video_match_group?.visibility = View.VISIBLE
                layoutParams?.topToBottom = R.id.main_tab_lang1
            } else {
                video_match_group?.visibility = View.GONE
                layoutParams?.topToBottom = R.id.main_tab_lang1
            }

        }
        presenter.checkVipLimit()
        presenter.loadNightClubConfig()
        presenter.loadLiveConfig()
        // This overrides the config-based realy_group choice above. Charge users who are not MCN
        // hide it and load recommendations, non-charge non-MCN users show it, and MCN users keep
        // the earlier state.
        UserManager.getInstance().user?.apply {
            if (this.isChargeUser() && !this.isMcnUser()) {
                presenter.loadMcnRec()
                video_match_group?.visibility = View.GONE
            } else if (!this.isChargeUser() && !this.isMcnUser()) {
                video_match_group?.visibility = View.VISIBLE

            }
        }

        iv_refresh.setOnClickListener {

            presenter.loadMcnRec()

        }


        // The turntable entry is shown and wired only when isShowGiftVideo equals 1; otherwise it
        // keeps its layout visibility.
        if (UserManager.getInstance().user.isShowGiftVideo == 1) {
            svgTurn.visibility = View.VISIBLE
            svgTurn.click(600) {

                Analytics.instance.trackClick("190")

                showTurntableDialog()
            }
        }
        presenter.loadInvitee()


    }


    /**
     * A charge user always hides the box. Otherwise the presenter decides whether it shows. A
     * shown box uses the contribute icon for user type 2, the lucky draw image when showLuckyDraw
     * is true, and the gifts image in every other case. Callers pass isRewardAdMissing, so a type
     * 1 user with no reward ad sees play_lucky_draw.
     */
    private fun updateAdEntry(showLuckyDraw: Boolean) {
        val user = UserManager.getInstance().user
        if (user.isChargeUser()) {
            LogUtil.info("alex_mainad", "isChargeUser不显示宝箱")
            adEnterView?.visibility = View.GONE
            return
        }

        if (presenter.shouldShowTreasureBox()) {
            LogUtil.info("alex_mainad", "显示宝箱")
            adEnterView?.visibility = View.VISIBLE
            if (UserManager.getInstance().user.type == 2) {
                adEnterView?.loadRes(R.mipmap.contribute_icon)
            } else if (showLuckyDraw) {
                adEnterView?.loadRes(R.mipmap.play_lucky_draw)
            } else {
                adEnterView?.loadRes(R.mipmap.ad_gifts)
            }
        } else {
            LogUtil.info("alex_mainad", "不显示宝箱")
            adEnterView?.visibility = View.GONE
        }
    }

    /**
     * A positive vipTime clears the video match badge. The free view's click is rebound on each
     * call, so it always carries the latest freeVideoTimes. The bonus dialog closes once no free
     * times remain, and the match session id is stored and passed to VideoMatchManager.
     */
    override fun onGotVipInfo(vipInfo: VipManager.VipInfo) {
        if (vipInfo.vipTime > 0L) {

            main_tab_lang1.setNumber(0)
        }
        rcv?.setData(vipInfo.freeVideoTimes)
        rcv?.getFreeView()?.click {
            Analytics.instance.trackClick("191")
            presenter.loadFreeVideoMcn(vipInfo.freeVideoTimes, true)
        }

        vipBonusDialog?.setFreeMinutes(vipInfo.freeVideoTimes)

        if (vipInfo.freeVideoTimes <= 0) vipBonusDialog?.dismiss()
        matchId = vipInfo.matchSessionId
        VideoMatchManager.getInstance().setSessionId(matchId)
    }

    /**
     * Runs its body once. It sets the box image, binds its click and, when a reward ad is
     * available, preloads ads.
     */
    fun initAd() {
        LogUtil.info("alex_mainad", "准备initAd")
        //初始化广告
        if (!adInited) {
            LogUtil.info("alex_mainad", "init")
            updateAdEntry(presenter.isRewardAdMissing())
            bindAdClick()

            if (!presenter.isRewardAdMissing()) {
                RewardAdManager.getInstance().fillAds(activity)
            }
            adInited = true
        }

    }

    /**
     * Re-evaluates which image the box shows whenever this count changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun ad10CountChangeEvent(event: Ad10CountChangeEvent) {
        updateAdEntry(presenter.isRewardAdMissing())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun gotAdsEvent(event: GotAdsEvent) {
        LogUtil.info("alex_mainad", "获取到广告配置，初始化")
        initAd()

    }

    //ad_enter  3个逻辑
    fun bindAdClick() {
        // The listener is attached only if the box is meant to show at the moment of this call,
        // and initAd makes this call once.
        if (!presenter.shouldShowTreasureBox()) {
            return
        }

        // The branches follow the same order as updateAdEntry. Type 2 opens the rank page, a
        // missing reward ad opens the free diamonds page, and in every other case a home reward ad
        // is loaded and shown.
        adEnterView?.setOnClickListener {
            if (UserManager.getInstance().user.type == 2) {
                LocalH5Provider.getInstance().openUrl(this@MainContentFragment.context, ConfigManager.getInstance().config.h5.rankUrl, "100")


            } else if (presenter.isRewardAdMissing()) {
                Analytics.instance.trackClick("203")
                LocalH5Provider.getInstance().openFreeDiamonds(
                    activity,
                    "",
                    "100"
                )

            } else {
                Analytics.instance.trackClick("202")
                HellowAdManager.getInstance().loadRewardAd(
                    activity, RewardAdHandle.POSITION_HOME,
                    object : RewardAdManager.IRewardAd {
                        override fun onPrepared(position: Int) {
                        }

                        // A failed load and a timeout both show the same toast.
                        override fun onFailed(i: Int) {
                            CommonToast.showCenter(KlCore.getApplicationContext().getString(R.string.diamond_coming))
                        }

                        override fun onTimeout(adStatus: Int) {
                            CommonToast.showCenter(KlCore.getApplicationContext().getString(R.string.diamond_coming))
                        }

                        // The ad is shown only if the hosting activity still exists and is not
                        // finishing.
                        override fun onLoaded(position: Int) {
                            val currentActivity = activity ?: return
                            if (!currentActivity.isFinishing) {
                                RewardAdManager.getInstance().showAd(currentActivity, RewardAdHandle.POSITION_HOME)
                            }
                        }

                        override fun onClosed(isReward: Boolean, rewardId: String?, adStatus: Int) {
                            // The reward is claimed only when the video was watched to its end.
                            if (isReward && rewardId != null) {
                                RewardAdHandle.getInstance().claimReward(activity, RewardAdHandle.POSITION_HOME, rewardId)
                            }
                            // The reward above is claimed before these checks, but the next ad is
                            // preloaded only while the activity is alive, the fragment is resumed
                            // and it is visible to the user.
                            val currentActivity = activity ?: return
                            if (currentActivity.isFinishing || paused || !userVisibleHint) return
                            RewardAdManager.getInstance().fillAds(activity)

                        }
                    }
                )

            }

        }
    }

    /**
     * Each key is an image cycled on iv_start_live, and its value is the image the pull-new dialog
     * shows for it. mapOf keeps insertion order, so keys and values taken as lists line up by
     * index.
     */
    val beautyIconMap = mapOf<Int, Int>(
        Pair(R.mipmap.icon_beauty_t, R.mipmap.icon_beauty),
        Pair(R.mipmap.icon_beauty2_t, R.mipmap.icon_beauty2),
        Pair(R.mipmap.icon_beauty3_t, R.mipmap.icon_beauty3),
        Pair(R.mipmap.icon_beauty4_t, R.mipmap.icon_beauty4),
        Pair(R.mipmap.icon_beauty5_t, R.mipmap.icon_beauty5),
        Pair(R.mipmap.icon_beauty6_t, R.mipmap.icon_beauty6),
        Pair(R.mipmap.icon_beauty7_t, R.mipmap.icon_beauty7)
    )

    /**
     * Starts at 1.0 so that closing the pull-new dialog brings the banner back until
     * onInviteCallCharge reports a balance.
     */
    private var balance: Double = 1.0

    private var skillTagMap: Map<String, String>? = null
    /**
     * Stores the balance; at zero or below, the pull-new dialog closes, the banner hides and its
     * image cycle stops.
     */
    override fun onInviteCallCharge(res: InviteResponnse?) {
        if (res != null) {
            balance = res.balance
            if (res.balance <= 0) {
                pullNewDialog?.dismiss()
                iv_start_live?.visibility = View.GONE
                iv_start_live?.removeCallbacks(liveAnimRunnable)
            }
        }

    }

    override fun getLayoutId(): Int = R.layout.main_content_fragment2

    /**
     * Creates a new dialog on each call and keeps it so onDrawVideo and onDrawError can reach it.
     * Code 0 draws a free video. Code 1 loads a free call for param minutes and refreshes VIP
     * status. Code 2 closes the turntable and shows a SorryDialog whose click opens a fresh one.
     * If there is no activity, nothing is shown.
     */
    private fun showTurntableDialog() {
        turnTableDialog = activity?.run {
            TurnTableDialog(this, object : TurnTableDialog.ClickListener {
                override fun onAction(code: Int, param: Int) {
                    if (code == 0) {
                        presenter.loadFreeVideo()
                    } else if (code == 1) {
                        presenter.loadFreeVideoMcn(param, false)
                        presenter.refreshVipStatus()

                    } else if (code == 2) {
                        turnTableDialog?.close()
                        val onclick = View.OnClickListener {
                            showTurntableDialog()
                        }
                        SorryDialog(this@run, onclick).show()
                    }
                }
            })
        }

        turnTableDialog?.show()

    }

    /**
     * Needs both the response and its mcn_info, and a foreground activity. A direct call stores
     * the anchor id and refreshes VIP info, and onRefreshVipInfo then places the call. Otherwise a
     * bonus dialog is built whose button takes that same path.
     */
    override fun onFreeVideoMcn(
        res: AnchorResponse?,
        free_video_times: Int?,
        isDeriectCall: Boolean
    ) {
        res?.apply {
            this.mcn_info?.apply {
                if (AppManager.getAppManager().currentActivity() == null) return

                if (isDeriectCall) {
                    calleeUid = this.userId
                    presenter.refreshVipInfo()

                } else {
                    val listener = View.OnClickListener {
                        calleeUid = this.userId
                        presenter.refreshVipInfo()
                    }
                    vipBonusDialog =
                        VipBonusDialog(AppManager.getAppManager().currentActivity(), listener)

                    // Shows a toast when the dialog appears while the foreground activity is not
                    // this fragment's, so the user learns the free call starts from the home page.
                    vipBonusDialog?.toastShow =
                        object : VipBonusDialog.ToastShow {
                            override fun onShow() {
                                if (activity != AppManager.getAppManager()
                                        .currentActivity()
                                ) {
                                    CommonToast.show("You can start free call on the home page!")
                                }
                            }
                        }
                    if (vipBonusDialog?.isHidden == true)
                        vipBonusDialog?.show()

                    vipBonusDialog?.setFreeMinutes(free_video_times)

                }
            }
        }

    }

    /**
     * calleeUid is written just before refreshVipInfo. onRefreshVipInfo uses it to place the call,
     * and cutVideoEvent compares it with the ended call.
     */
    private var calleeUid = 0L
    private var matchId = 0L

    /**
     * Places the pending call to calleeUid. With free minutes left it passes 1 and "7", otherwise
     * 0 and "11". For example, freeVideoTimes 2 gives callVideoByUid(calleeUid, false, 1, null,
     * "7").
     */
    override fun onRefreshVipInfo(vipInfo: VipManager.VipInfo) {
        vipBonusDialog?.setFreeMinutes(vipInfo.freeVideoTimes)
        if (vipInfo.freeVideoTimes > 0) {
            (getExtendPresenter(CallPresenter::class.java) as CallPresenter).callVideoByUid(
                calleeUid,
                false,
                1,
                null,
                "7"
            )
        } else {
            (getExtendPresenter(CallPresenter::class.java) as CallPresenter).callVideoByUid(
                calleeUid,
                false,
                0,
                null,
                "11"
            )
        }
        rcv?.setData(vipInfo.freeVideoTimes)
    }

    /**
     * The stored filter belongs to one user id. When another user is signed in, it is reset to a
     * default Filter and the new owner is saved before loading.
     */
    override fun onDataGet(dataList: List<CountryManager.Country>, vipInfo: VipManager.VipInfo?) {
        if (filterUserId() != UserManager.getInstance().user.userId) {
            saveFilter(Filter())

            saveFilterUserId(UserManager.getInstance().user.userId)
        }

        val filter = loadFilter()
        dialog.setData(
            vipInfo?.isVip == true,
            filter, dataList,
            object : FilterDialog.CallBack {
                override fun onVipClick() {
                    dialog.dismiss()
                    LocalH5Provider.getInstance().openVipCenter(mContext, "Vip Center", "?from=5")
                }

                override fun onSelectCountry(lastCountryCodes: java.util.ArrayList<Int>) {
                    CountryListActivity.start(
                        this@MainContentFragment,
                        200,
                        lastCountryCodes
                    )
                }

                // The chosen values are copied into the loaded filter. VIP users get that filter
                // posted and saved. Others are reset to the default, have it posted, and are shown
                // a subscribe prompt. The dialog closes in both cases.
                override fun onConfirm(newFilter: Filter) {
                    filter.gender = newFilter.gender
                    filter.minAge = newFilter.minAge
                    filter.countryCodes = newFilter.countryCodes
                    filter.maxAge = newFilter.maxAge
                    if (vipInfo?.isVip == true) {
                        //vip可以选择
                        val finalFilter = filter.copy().apply {
                            countryCodes = HashSet()
                            countryCodes.addAll(filter.countryCodes)
                        }

                        filterLiveData().postValue(finalFilter)
                        saveFilter(finalFilter)
                    } else {
                        saveFilter(Filter())
                        filterLiveData().postValue(loadFilter())
                        val textColor = 0xFFFD4109.toInt()
                        VerticalTipsDialog.builder().apply {
                            setTitle(vchat.common.R.string.subscribe_to_free)
                            setContent(vchat.common.R.string.subscribe_hint_for_filter)
                            setRightText(vchat.common.R.string.subscribe_vip)
                            setIcon(vchat.common.R.mipmap.icon_vip)
                            setRightBackground(vchat.common.R.drawable.common_vip_cornor22_bg)
                            setBackground(vchat.common.R.drawable.common_shape_bg_dialog_left)
                            setRightTextColor(textColor)
                            setTitleSize(16)
                            setContentSize(16)
                            setTitleColor(0xFF212121.toInt())
                            setRightTextColor(textColor)
                            setRightListener(object : DialogBtnListener<VerticalTipsDialog> {
                                override fun onClick(
                                    view: VerticalTipsDialog,
                                    id: View?
                                ): Boolean {

                                    LocalH5Provider.getInstance().openVipCenter(mContext, "Vip Center", "?from=5")
                                    return false
                                }
                            })
                        }.build(context).show()

                    }
                    dialog.dismiss()
                }

            })
        dialog.show()
    }


    /**
     * Each run first reschedules itself 6000 ms later, then shows the key image at index, records
     * it in bannerIndex and advances. With seven keys, index 6 wraps to 0. Callers stop the loop
     * with removeCallbacks.
     */
    val liveAnimRunnable: Runnable = object : Runnable {
        private var index: Int = 0

        override fun run() {
            // Returning before the reschedule ends the loop once the view is gone.
            iv_start_live ?: return
            iv_start_live.postDelayed(this, 6000)
            val keys: List<Int> = beautyIconMap.keys.toList()
            iv_start_live.setImageResource(keys[index])

            bannerIndex = index

            index++
            if (index >= keys.size)
                index = 0
        }
    }


    /**
     * The dialog image is the value paired with the key image shown last. While the dialog is
     * open, the banner is hidden and its cycle stopped. On dismiss both come back after 6000 ms,
     * but only while balance is positive. The button calls only when videoUrl is non-empty and
     * callee is set.
     */
    fun showPullNewDialog(view: View?) {
        val mapValues = beautyIconMap.values.toList()
        pullNewDialog = PullNewDialog(
            requireActivity(), mapValues[bannerIndex],
            null, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    pullNewDialog?.dismiss()
                    val url = videoUrl

                    val user = callee

                    if (!url.isNullOrEmpty() && user != null) {
                        val callPresenter = getExtendPresenter(CallPresenter::class.java) as CallPresenter
                        callPresenter.callOutFakeVideo(user, url, 0, "1000")
                    }
                }


            })
        pullNewDialog?.show()
        view?.apply {
            this.visibility = View.GONE
            this.removeCallbacks(liveAnimRunnable)
        }

        pullNewDialog?.apply {
            setOnDismissListener {


                if (balance > 0) {
                    view?.apply {
                        this.visibility = View.VISIBLE
                        this.postDelayed(liveAnimRunnable, 6000)
                    }
                }
            }
        }
    }


    /**
     * For MCN users, an mcn_switch other than 1 stops and hides the banner, while 1 binds its
     * click. Other users start from the first key image. With a positive balance they show the
     * banner, store callee and videoUrl, bind the click and start the cycle. Otherwise a stored
     * invite code is submitted.
     */
    override fun onPullNewUser(res: InviteResponnse?) {
        if (res != null) {
            UserManager.getInstance().user?.apply {

                if (this.isMcnUser()) {

                    val show = res.mcn_switch
                    if (show == null || show != 1) {
                        iv_start_live?.stopAnimation()
                        iv_start_live?.visibility = View.GONE

                    } else {
                        llPullNew?.click(500) {
                            showPullNewDialog(iv_start_live)
                        }
                    }

                } else {
                    iv_start_live.setImageResource(R.mipmap.icon_beauty_t)
                    if (res.balance > 0) {
                        iv_start_live?.visibility = View.VISIBLE
                        callee = res.callee
                        videoUrl = res.video_url
                        llPullNew?.click(500) {
                            showPullNewDialog(iv_start_live)
                        }

                        iv_start_live?.post(liveAnimRunnable)
                    } else {
                        val inviteCode = InviteNewManager.getBindCode()
                        val inviteCodeTwo = InviteNewManager.getInviteCode()
                        LogUtil.debug("mira", "doCommitInviteCode=" + inviteCodeTwo)

                        // Clearing the code before the bind request means this path sends a stored
                        // code at most once.
                        if (!inviteCodeTwo.isNullOrEmpty()) {
                            InviteNewManager.clearInviteCode()
                            presenter.bindInviteCode(inviteCodeTwo, inviteCode)
                        }
                    }

                }
            }
        }

    }


    /**
     * Every code is forwarded to the turntable. Code 6024 also shows a toast and opens the
     * recharge page.
     */
    override fun onDrawError(
        icCode: Int?
    ) {
        turnTableDialog?.showDrawError(icCode)

        if (icCode != null && icCode == 6024) {
            CommonToast.show("Diamonds insufficent")
            LocalH5Provider.getInstance().openRecharge(context, "", "?from=71")
        }

    }

    /**
     * Dismissing the previous dialog first keeps at most one lure dialog from this fragment on
     * screen.
     */
    override fun showLureDialog(info: LureInfo) {
        lureDialog?.dismissAllowingStateLoss()
        lureDialog = LureDialog(info)
        lureDialog?.showDialog(childFragmentManager)


    }

    /**
     * The first call sets up the horizontal list and its clicks. The avatar opens the detail page,
     * using 0 when the item is missing, and the call button starts a video call. A non-empty list
     * shows gpRecommend and hides realy_group, while an empty or null result hides only
     * gpRecommend. skillTagMap becomes null when res is null.
     */
    override fun onMcnRec(res: McnRec?) {
        if (!recommendInited) {
            rv_recommend.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            rv_recommend.adapter = mRecommendAdapter
            mRecommendAdapter?.setOnItemChildClickListener { adapter, view, position ->
                when (view.id) {
                    R.id.fvAnchor -> {
                        // 点击头像
                        ARouter.getInstance().build("/contacts/detail")
                                .withLong("user_id", mRecommendAdapter?.getItem(position)?.userId
                                        ?: 0L).navigation()

                    }
                    R.id.iv_call -> {
                        mRecommendAdapter?.getItem(position)?.run {
                            (getExtendPresenter(CallPresenter::class.java) as CallPresenter).callVideoByUid(this.userId, false, 0, null, "6")
                        }

                    }

                }
            }


            recommendInited = true
        }
        if (res != null && !res.list.isNullOrEmpty()) {
            mRecommendAdapter?.setNewData(res.list)
            gpRecommend.visibility = View.VISIBLE
            realy_group?.visibility = View.GONE
        } else {
            gpRecommend.visibility = View.GONE
        }
        skillTagMap = res?.skill_tag_map
    }

    private var recommendInited = false

    /**
     * With a positive balance, the stored invite code is cleared and the banner is shown with its
     * click bound. The dialog opens automatically only the first time, tracked by a boolean in
     * SPUtils, and the image cycle runs only for non-MCN users. A zero or negative balance hides
     * the banner and stops the cycle.
     */
    override fun onCommitInviteCode(res: InviteResponnse?) {
        if (res != null) {
            if (res.balance > 0) {
                InviteNewManager.clearInviteCode()
                LogUtil.debug("mira", "getKeyShowFirst() res=" + PullNewDialog.getKeyShowFirst() + " =" + !SPUtils.getInstance().getBoolean(PullNewDialog.getKeyShowFirst()))
                if (!SPUtils.getInstance().getBoolean(PullNewDialog.getKeyShowFirst())) {
                    showPullNewDialog(iv_start_live)
                    SPUtils.getInstance().put(PullNewDialog.getKeyShowFirst(), true)
                }
                llPullNew?.click(500) {
                    showPullNewDialog(iv_start_live)
                }
                iv_start_live?.visibility = View.VISIBLE
                callee = res.callee
                videoUrl = res.video_url

                val user = UserManager.getInstance().user
                if (user != null && !user.isMcnUser()) {
                    iv_start_live?.post(liveAnimRunnable)
                }
            } else {
                iv_start_live?.visibility = View.GONE
                iv_start_live.removeCallbacks(liveAnimRunnable)
            }
        }
    }


    /**
     * The info is kept for later LureDialogEvents. A pending lure is consumed here even when info
     * is null, so it is not retried.
     */
    override fun showVipLimit(info: LureInfo?) {
        lureInfo = info
        if (lureShowPending) {
            if (info != null) {
                presenter.prepareLure(info, false)
            }
            lureShowPending = false
        }
    }

    /**
     * The config is stored because showGameIcon acts only once it is set. Banner settings with key
     * 1 style the match tab and key 3 the game tab, and other keys are skipped. The game icon
     * check runs afterwards.
     */
    override fun onNightClubConfigLoaded(config: NightClubConfig) {
        nightClubConfig = config

        if (headerBannerSettings != null) {
            for (index in headerBannerSettings!!.indices) {
                (headerBannerSettings!![index]).apply {
                    if (this != null) {
                        when (this.key) {
                            //视频匹配
                            1 -> {
                                updateBannerTab(
                                    this,
                                    main_tab_lang1,
                                    config
                                )
                            }
                            3 -> {
                                updateBannerTab(
                                    this,
                                    main_tab_lang2,
                                    config
                                )

                            }


                        }
                    }
                }


            }
        }
        presenter.checkGameIcon()
    }

    override fun showLuckGameEntry() {
    }

    override fun onNightClubClosed() {
    }

    override fun openLuckGame() {
    }

    /**
     * After the config loads, this picks the game tab icon and replaces its click. A click clears
     * the badge, saves the click time that updateBannerTab reads for its daily badge, opens free
     * diamonds or the game center, and reports the click.
     */
    override fun showGameIcon(
        hasNewGame: Boolean,
        create: Boolean
    ) {
        if (nightClubConfig != null) {
            if (hasNewGame) {
                main_tab_lang2.setIcon(R.drawable.ic_free_diamonds)
            } else {
                main_tab_lang2.setIcon(R.drawable.ic_luck_games)
            }
            main_tab_lang2?.setOnClickListener {
                LogUtil.debug("leo", hasNewGame.toString())
                Analytics.instance.trackClick("151")

                main_tab_lang2.setNumber(0)
                SPUtils.getInstance().put("show_luck_game_time", System.currentTimeMillis())
                if (hasNewGame) {
                    LocalH5Provider.getInstance().openFreeDiamonds(context, "", "109")

                } else {
                    LocalH5Provider.getInstance().openGameCenter(activity, "", "109")

                }

                presenter.clickGameIcon()
            }
        }
        if (create) {
            if (hasNewGame) {

                Analytics.instance.trackShow("160")
            } else {

                Analytics.instance.trackShow("160")

            }
        }

    }


    override fun showVideoMatchEntry() {
    }


    override fun showProductInfo(info: ProductInfo?) {
    }


    /**
     * Passes the result to the turntable, reloads VIP data and updates the bonus dialog's minutes.
     */
    override fun onDrawVideo(drawVideoInfo: DrawVideoInfo?) {
        turnTableDialog?.showDrawResult(drawVideoInfo)
        VipManager.getInstance().refresh()
        vipBonusDialog?.setFreeMinutes(drawVideoInfo?.free_video_times)

    }


    private var paused = false

    override fun onSvgaLoaded(info: SVGAVideoEntity) {
    }

    override fun showConfig(mConfig: NightClubConfig?) {
    }


    /**
     * Only an enabled config for an MCN user shows the banner; any other case leaves it as it is.
     */
    override fun onLiveShowConfig(config: LiveShowConfig) {
        if (config.enable) {
            if (UserManager.getInstance().user.isMcnUser()) {
                iv_start_live?.visibility = View.VISIBLE
            }
        }
    }

    override fun showEmptyState() {
        NightClubManager.getInstance().markLiveEntered()
    }

    override fun showLoading() {
        (activity as? BaseActivity<*>)?.showLoading()
    }

    override fun hideLoading() {
        (activity as? BaseActivity<*>)?.hideLoading()
    }

    /**
     * An error only removes the loading indicator; no error view is shown.
     */
    override fun showError() {
        hideLoading()
    }

    override fun showVipInfo(info: VipManager.VipInfo) {
        onGotVipInfo(info)
    }

    override fun onVipStatusError() {
        // The free-call entry keeps its last state until the VIP status loads again.
        LogUtil.info("alex_mainad", "vip status failed")
    }

    /**
     * The badge flag comes from the setting. Key 3 also shows a count of 1 unless the last game
     * tab click stored under show_luck_game_time was on the same day. A click yesterday therefore
     * shows the badge today.
     */
    fun updateBannerTab(
        bean: ConfigInfo.HeaderBannerSetting,
        view: MainTabLangView,
        config: NightClubConfig
    ) {
        view.setIsShowNum(bean.isBadge_show)
        when (bean.key) {

            1 -> {
                view.setIcon(R.mipmap.ic_video_quick_date_lang)

            }
            3 -> {
                view.setIcon(R.mipmap.ic_lucke_games)
                if (!DateUtil.isSameDay(SPUtils.getInstance().getLong("show_luck_game_time"), System.currentTimeMillis())) {
                    view.setNumber(1)
                }
            }


        }
    }

    /**
     * Reacts only to a long call with the anchor most recently chosen for a free call, refreshing
     * VIP status and showing the free description.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun cutVideoEvent(event: VideoCallEndEvent) {
        LogUtil.debug("cutVideoEvent", "event.uid=" + event.uid + ("- calleeUid=" + calleeUid))

        if (event.isLongCall && event.uid == calleeUid) {
            presenter.refreshVipStatus()
            rcv?.showFreeDescription()

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pullNewEvent(event: PullNewEvent) {
        presenter.loadInvitee()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pullCutChargeEvent(event: CutChargeEvent) {
        presenter.loadInviteCallCharge()
    }

    /**
     * Marks the lure as pending. Without lure info, it asks for VIP limits and showVipLimit
     * prepares the lure. With info, the lure is prepared at once with true, and the flag stays set
     * until showVipLimit next runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LureDialogEvent) {
        lureShowPending = true
        if (lureInfo == null) {
            presenter.checkVipLimit()
        } else {
            presenter.prepareLure(lureInfo!!, true)
        }

    }

    /**
     * The online list dialog is shown on every event. A paid event also dismisses the lure and
     * re-evaluates the box. Non-MCN users with free minutes get the free view click rebound, and
     * an auto call starts the bonus dialog path at once. An auto call or payment also reloads
     * recommendations and hides realy_group. VIP status is refreshed at the end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun VipChange(event: VipChangeEvent) {

        LogUtil.info("sam_vipchange", "充值成功" + event.isPaySuccess)
        LureManager.getInstance().showOnlineListDialog(activity)
        if (event.isPaySuccess) {
            lureDialog?.dismissAllowingStateLoss()

            updateAdEntry(presenter.isRewardAdMissing())

        }

        val eventInfo = event.info

        if (eventInfo.freeVideoTimes > 0 && event.isAutoCall && UserManager.getInstance().user.isMcnUser().not()) {
            rcv?.getFreeView()?.click {
                Analytics.instance.trackClick("191")
                presenter.loadFreeVideoMcn(eventInfo.freeVideoTimes, true)
            }

            presenter.loadFreeVideoMcn(eventInfo.freeVideoTimes, false)

        } else {
            if (eventInfo.freeVideoTimes > 0 && UserManager.getInstance().user.isMcnUser().not()) {
                rcv?.getFreeView()?.click {
                    Analytics.instance.trackClick("191")
                    presenter.loadFreeVideoMcn(eventInfo.freeVideoTimes, true)
                }
            }
        }

        if (event.isAutoCall || event.isPaySuccess) {

            if (!UserManager.getInstance().user.isMcnUser()) {

                presenter.loadMcnRec()
                realy_group?.visibility = View.GONE

            }

        }

        presenter.refreshVipStatus()
    }


    /**
     * The CallPresenter registered here is the one every getExtendPresenter cast in this class
     * depends on.
     */
    override fun onCreateExtendPresenters() {
        super.onCreateExtendPresenters()
        registerExtendPresenter(NightClubPresenter())
        registerExtendPresenter(CallPresenter())
    }


    /**
     * Stops the banner animation and image cycle, releases its drawable, ends the EventBus
     * registration made in initView and cancels any loading the presenter still holds.
     */
    override fun onDestroy() {
        super.onDestroy()

        iv_start_live?.stopAnimation()
        iv_start_live?.setImageDrawable(null)
        iv_start_live?.removeCallbacks(liveAnimRunnable)
        EventBus.getDefault().unregister(this)
        presenter?.cancelLoading()

    }
}
