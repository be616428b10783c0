/*
 * Drives a video-matching screen. It loads VIP data, match prices and an entry banner through the
 * presenter, then shows either the free-match count or the match price. In this class a start
 * request goes from toStartMatch to a permission grant, then to loadVipInfo(true), whose onVipInfo
 * callback calls startMatch; startMatch either routes to the waiting page or opens a recharge
 * dialog. The fields balance, freeMatchLeft, leftMatchCounts, matchCost, filterCost and sexFilter
 * are refreshed by presenter callbacks and EventBus events. refreshMatchUi and canStartMatch read
 * them and push counts, balance and charge data into the shared VideoMatchManager, while lifecycle
 * and visibility callbacks switch video on and off through updateVideoState.
 */
package vchat.contacts.match

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View

import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import com.kevin.core.utils.LogUtil
import com.kevin.core.utils.TimeUtils

import java.util.Date

import kotlinx.android.synthetic.main.fragment_video_match_user.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import vchat.common.R as CommonR
import vchat.common.singleClick
import vchat.common.analytics.Analytics
import vchat.common.entity.matchvideo.MatchConfig
import vchat.common.entity.response.AppEnterSettingResponse
import vchat.common.entity.response.MatchTask
import vchat.common.event.GetVideoMatchChanceEvent
import vchat.common.event.MatchCountChangeEvent
import vchat.common.event.PaySuccessEvent
import vchat.common.event.ToRechargeEvent
import vchat.common.event.VideoMatchCallEndEvent
import vchat.common.helper.PermissionHelper
import vchat.common.manager.LocalH5Provider
import vchat.common.manager.UserManager
import vchat.common.manager.VipChangeEvent
import vchat.common.manager.VipManager
import vchat.common.mvp.ForegroundFragment
import vchat.common.mvp.ForegroundView
import vchat.common.presenter.VideoMatchTimesPresenter
import vchat.common.util.SVGALoader
import vchat.common.video.VideoMatchManager
import vchat.common.web.view.WebActivity
import vchat.common.widget.dialog.GetFreeTimesDialog
import vchat.common.widget.dialog.McnMatchEndDialog
import vchat.common.widget.dialog.TopUpMatchTimesDialog
import vchat.common.widget.dialog.VerticalTipsDialog
import vchat.common.widget.dialog.VipExpireDialog
import vchat.common.widget.dialog.VipGuideDialog
import vchat.common.widget.dialog.VipMatchDialog
import vchat.contacts.R
import vchat.contacts.widget.dialog.FilterMatchDialog

class VideoMatchUserFragment : ForegroundFragment<VideoMatchPresenter>(), VideoMatchingContract.View, ForegroundView {

    private var enterSetting: AppEnterSettingResponse? = null
    /**
     * Gender filter for matching: applySexFilter labels 0 as Both, 1 as Male and 2 as Female, and
     * canStartMatch charges filterCost for every non-zero value.
     */
    private var sexFilter: Int = 0
    /**
     * @describe 充值匹配次数弹窗
     */
    private var topUpDialog: TopUpMatchTimesDialog? = null
    /**
     * Filled from VipInfo.freeMatchCount; while it is above zero, startMatch skips the balance
     * check.
     */
    private var freeMatchLeft : Int = 0// 剩余匹配次数
    private var freeTimesDialog: GetFreeTimesDialog? = null// 给免费次数弹窗
    /**
     * Set in onStop and not cleared in this class, so after the first stop every onResume while
     * visible turns the video back on.
     */
    private var stopped : Boolean = false
    private var isVipUser : Boolean = false
    private var balance: Long = 0           //账户余额
    private var matchCost: Int = 0          //不过滤性别时配对一次的价格
    private var filterCost: Int = 0         //过滤性别时配对一次的价格
    /**
     * Free matches from MatchConfig, also overwritten by MatchCountChangeEvent for non-VIP,
     * non-MCN users; refreshMatchUi uses it to choose between the free label and the price.
     */
    private var leftMatchCounts: Int = 0
    /**
     * Passed to every updateVideoState call and to toggleVoiceEngine, so the beauty choice
     * survives preview restarts.
     */
    private var beautyEnabled: Boolean = true
    /**
     * Request code for the history page; onActivityResult starts a match only when this code comes
     * back with RESULT_OK.
     */
    private val matchRequestCode = 100

    override fun createPresenter(): VideoMatchPresenter {
        return VideoMatchPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_video_match_user
    }

    override fun initView(view: View?) {
        animation_view?.setAnimation("video_match.json")
        animation_view?.repeatCount = ValueAnimator.INFINITE
        animation_view?.playAnimation()

        setListener()
        EventBus.getDefault().register(this)
        // The three loads below answer through onVipInfo, onMatchConfig and onAppEnterSetting.
        presenter.loadVipInfo(false)  //初始时，只是刷新vip信息，并不判断是否需要弹出匹配
        presenter.loadMatchConfig()
        presenter.getAppEnterSetting("video_match")
        //过滤ui显示
        val spUtils = SPUtils.getInstance()
        // The key joins today's formatted date with the user id, so a flag written by the call-end
        // handler applies only on that date for that user.
        val dateKey = TimeUtils.dateFormat.format(Date().time)
        val state = spUtils.getBoolean("match_$dateKey${UserManager.getInstance().user.userId}")
        var sex =
            if(state) 2
            else 0
        // applySexFilter also runs refreshMatchUi, which still sees zero costs and counts until
        // onMatchConfig arrives.
        this.applySexFilter(sex)
    }

    private fun setListener() {
        svga_view?.setOnClickListener {
            // Does nothing until onAppEnterSetting has stored a setting; enterType 1 opens the
            // game center, any other type opens enterUrl with from=117 appended, and an empty URL
            // is ignored.
            enterSetting?.let {
                if (it.enterType == 1) {
                    ARouter.getInstance().build("/contacts/match/game_center")
                        .withString("from", 117.toString())
                        .navigation(context)
                } else {
                    if (!TextUtils.isEmpty(it.enterUrl)) {
                        WebActivity.startWithTitle(
                            context,
                            "${it.enterUrl}?from=117",
                            "",
                            true
                        )
                    }
                }
            }
        }

        locale_view?.singleClick {
            toStartMatch()
        }

        // Flips the flag, swaps the icon and informs the presenter in one step, so icon and engine
        // stay in step.
        iv_beauty_enable?.setOnClickListener {
            beautyEnabled  = !beautyEnabled
            if(beautyEnabled){
                iv_beauty_enable.setImageResource(R.mipmap.ic_beauty_open)
            }else{
                iv_beauty_enable.setImageResource(R.mipmap.ic_beauty_close)
            }

            presenter.toggleVoiceEngine(beautyEnabled)
        }

        iv_vip_tips?.setOnClickListener {
            VipMatchDialog(isVipUser, object : VipMatchDialog.MatchListener {
                override fun onGoClick() {
                    toStartMatch()
                }
            }).showDialog(fragmentManager)
        }

        rlMatch?.setOnClickListener {
            // The click is logged before the filter dialog opens.
            Analytics.instance.trackClick("401")
            showFilterDialog()
        }

        iv_history?.setOnClickListener {
            // Opened for a result with matchRequestCode; onActivityResult handles the return.
            ARouter.getInstance().build("/video/match/history")
                .navigation(activity, matchRequestCode)
        }
    }

    /**
     * 显示过滤Dialog
     */
    private fun showFilterDialog() {
        // The second argument tells the dialog whether free matches remain; the first callback
        // applies the chosen filter and the second starts the permission and match flow.
        val filterMatchdialog = FilterMatchDialog(isVipUser, leftMatchCounts > 0, matchCost, filterCost, sexFilter, {
            this.applySexFilter(it)
        }, {
            this.toStartMatch()
        })

        filterMatchdialog.showDialog(fragmentManager)
    }

    /**
     * 显示充值弹窗
     */
    private fun showTopUpDialog() {
        // The dialog is created once and reused, so the PaySuccessEvent handler dismisses the same
        // instance.
        if (topUpDialog == null) {
            topUpDialog = TopUpMatchTimesDialog()
        }
        topUpDialog?.showDialog(fragmentManager)
    }

    /**
     * @describe 展示不同弹窗
     */
    private fun showRechargeDialog() {
        // With no filter the top-up dialog opens; with any filter a one-button tips dialog opens
        // the recharge page with from=22.
        when(sexFilter) {
            0 -> showTopUpDialog()
            else -> {
                val tipsDialogBuilder = VerticalTipsDialog.builder()
                tipsDialogBuilder.setTitle(CommonR.string.insufficient)
                tipsDialogBuilder.setContent(this.getString(R.string.you_have_insuficient_diamond_please_recharge_start))
                tipsDialogBuilder.setCancelable(true)
                tipsDialogBuilder.setRightText(CommonR.string.charge)
                tipsDialogBuilder.setRightBackground(CommonR.drawable.common_shape_bg_dialog_right)
                tipsDialogBuilder.setRightTextColor(Color.WHITE)
                tipsDialogBuilder.setRightTextSize(16)
                tipsDialogBuilder.setLeftText("")
                tipsDialogBuilder.setSingleButton(true)
                tipsDialogBuilder.setRightListener { _, _ ->
                    LocalH5Provider.getInstance().openRecharge(mContext, "", "?from=22")
                    false
                }
                tipsDialogBuilder.setLeftListener { _, _ ->
                    false
                }
                tipsDialogBuilder.build(mContext).show()
            }
        }
    }

    private fun applySexFilter(sex: Int) {
        // Stores the filter and refreshes the price display before setting the label; values other
        // than 0, 1 and 2 leave the label and icon unchanged.
        sexFilter = sex
        refreshMatchUi()
        when(sexFilter) {
            0 ->{
                iv_filter .setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_both, 0, 0, 0)
                iv_filter.text = "Both"
            }
            1 ->{
                iv_filter .setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_man, 0, 0, 0)
                iv_filter.text = "Male"
            }
            2 ->{
                iv_filter .setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_woman, 0, 0, 0)
                iv_filter.text = "Female"
            }
        }
    }

    /**
     * 更改UI显示，默认的UI显示为不过滤性别所用
     */
    private fun refreshMatchUi() {
        // Keeps the shared manager's count equal to this screen's value on every refresh.
        VideoMatchManager.getInstance().setVideoDateCount(leftMatchCounts)
        // The free label appears only when matches remain and no filter is set; with a filter a
        // price is always shown, matching canStartMatch, which never lets filtered matches go
        // free.
        if (leftMatchCounts > 0 && sexFilter == 0) {
            // VIP users, and counts above 500000, get no free-match text; both branches hide the
            // price panel.
            if (isVipUser || leftMatchCounts > 500000) {
                tv_match_tips?.visibility = View.GONE
                cl_every_match?.visibility = View.GONE
            } else {
                tv_match_tips?.visibility = View.VISIBLE
                cl_every_match?.visibility = View.GONE
            }
            tv_match_tips?.text = "Today's Free Match: ${leftMatchCounts.toString()}"
            tv_free?.visibility = View.VISIBLE
        } else {
            // Example: leftMatchCounts 0, sexFilter 0, matchCost 30 shows price 30; sexFilter 2
            // with filterCost 60 shows 60 even when free matches remain.
            tv_free?.visibility = View.GONE
            cl_every_match?.visibility = View.VISIBLE
            tv_match_tips?.visibility = View.GONE
            if (sexFilter == 0) {
                price_match?.text = "$matchCost"
            } else {
                price_match?.text = "$filterCost"
            }
        }
    }

    /**
     * 判断配对的时候是否允许开始配对
     */
    private fun canStartMatch() : Boolean{
        // The charge state is reset first so an earlier attempt's total is not reused; the flag
        // and total are set again only when this match must be paid for.
        VideoMatchManager.getInstance().mcnChargeTotal = 0
        VideoMatchManager.getInstance().setMcnFlag(false)
        // Worked cases: filter 0 with 3 free matches returns true and charges nothing; filter 0
        // with 0 free, matchCost 30 and balance 20 sets the charge to 30 and returns false; filter
        // 2 with filterCost 60 and balance 100 sets the charge to 60 and returns true.
        if (sexFilter == 0) {
            if (leftMatchCounts <= 0) {
                VideoMatchManager.getInstance().setMcnFlag(true)
                VideoMatchManager.getInstance().mcnChargeTotal = matchCost
                if (balance < matchCost) {
                    return false
                }
            }
        } else {
            VideoMatchManager.getInstance().setMcnFlag(true)
            VideoMatchManager.getInstance().mcnChargeTotal = filterCost
            if (balance < filterCost) {
                return false
            }
        }
        return true
    }

    fun startMatch() {
        // The || short-circuits: when freeMatchLeft is above zero, canStartMatch does not run, so
        // the manager's charge flag and total keep their earlier values.
        if (freeMatchLeft > 0 || canStartMatch()) {
            // The waiting page receives the current filter as filterSex.
            ARouter.getInstance().build("/video/match/waiting")
                .withInt("filterSex", sexFilter)
                .navigation(context)
        } else {
            showRechargeDialog()
        }
    }

    fun toStartMatch() {
        // Entry point for the start buttons; matching continues only in the granted callback, and
        // a denial does nothing.
        val helper = PermissionHelper(activity)
        helper.setOnGrantedListener { granted ->
            LogUtil.debug("jdoe_match", sexFilter.toString())
            // The true flag makes onVipInfo call startMatch once fresh balance and free counts are
            // loaded.
            presenter.loadVipInfo(true)  //重新刷新vip信息，并判断是否需要进行匹配
        }
        helper.setDeniedListener { _, _, _ ->
        }
        helper.request(
            Manifest.permission_group.CAMERA,
            Manifest.permission_group.MICROPHONE,
            Manifest.permission_group.STORAGE
        )
    }

    override fun onAppEnterSetting(settingResponse: AppEnterSettingResponse?) {
        // Stores the setting for the banner click handler; while it is null, banner clicks do
        // nothing.
        this.enterSetting = settingResponse
        SVGALoader.playSvgFromUrl(svga_view, settingResponse?.enterIcon)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun VipChange(vipChangeEvent: VipChangeEvent?) {
        LogUtil.info("jdoe_match", "VIP信息变动")
        // Also reloads prices, so a VIP change updates both the VIP state and the displayed cost.
        presenter.loadVipInfo(false)//重新刷新vip信息，这里不需要主动开始匹配
        presenter.loadMatchConfig()
    }

    override fun onVipInfo(vipInfo: VipManager.VipInfo?, isNeedMatch: Boolean) {
        vipInfo?.let {
            // isVipUser is only ever set to true in this class; expireState 1 additionally shows
            // the expiry dialog.
            if (it.vipTime > 0L) {
                isVipUser = true
                if (it.expireState == 1) {
                    VipExpireDialog(4).showDialog(fragmentManager)
                }
            }
        }

        // Balance and free count change only for non-null info, but the current balance is pushed
        // to the manager either way.
        vipInfo?.let {
            balance = it.balance
            freeMatchLeft = it.freeMatchCount
        }
        VideoMatchManager.getInstance().setBalance(balance)

        if (isNeedMatch) {
            startMatch()
        }
    }

    override fun onMatchTask(tasks: MatchTask?) {}

    override fun onCreateExtendPresenters() {
        super.onCreateExtendPresenters()
        // Registers the timer presenter that onPause and onDestroy later fetch with
        // getExtendPresenter.
        registerExtendPresenter(VideoMatchTimesPresenter())
    }
    /**
     * 获取配对的相关的配置参数
     */
    override fun onMatchConfig(matchConfig: MatchConfig?) {
        // A null config keeps the previous costs and count, but the UI is refreshed either way.
        matchConfig?.apply {
            this@VideoMatchUserFragment.matchCost = getMatchCost()
            this@VideoMatchUserFragment.filterCost = getFilterCose()
            this@VideoMatchUserFragment.leftMatchCounts = getLeftMatchCounts()
            val isCanHelfTime = getIsCanHalTime()
        }
        this@VideoMatchUserFragment.refreshMatchUi()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //从匹配历史页成功返回后开始匹配
        if (requestCode == matchRequestCode && resultCode == Activity.RESULT_OK) {
            toStartMatch()
        }
    }

    override fun onBindLocaleView(view: View?) {
        // Replaces whatever preview the container held with the new view.
        locale_view.removeAllViews()
        locale_view.addView(view)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Cancels the timer and saves its state on final teardown, whereas onPause only cancels
        // it.
        getExtendPresenter(VideoMatchTimesPresenter::class.java).apply {
            cancelTimerAndSave()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ToRechargeEvent) {
        showRechargeDialog()
    }

    override fun onPause() {
        super.onPause()
        (getExtendPresenter(VideoMatchTimesPresenter::class.java)).cancelTimer()
    }

    override fun onResume() {
        super.onResume()
        // Turns the video back on only after a previous onStop and while the fragment is marked
        // visible.
        if (stopped && isUserVisible) {
            presenter.updateVideoState(true, true, beautyEnabled)
        }
    }

    override fun onStop() {
        super.onStop()
        stopped = true
        // Turns the video off on stop while keeping the current beauty flag.
        presenter?.updateVideoState(false, false, beautyEnabled)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshMatchCount(event: MatchCountChangeEvent) {
        // VIP and MCN users ignore count updates, so their leftMatchCounts keeps the value from
        // MatchConfig.
        if (UserManager.getInstance().user.is_vip > 0 || UserManager.getInstance().user.isMcnUser) return
        this.leftMatchCounts = event.getMatchCounts()//更新免费剩余次数
        refreshMatchUi()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // isUserVisible is what onResume checks before restarting the video.
        isUserVisible = isVisibleToUser
        LogUtil.debug("jdoe_match", "setUserVisibleHint isVisibleToUser:" + isVisibleToUser)
        // When hidden, the preview is hidden, the video is turned off, the free-times dialog is
        // dismissed and the preview's children are removed; onBindLocaleView supplies a new view
        // later.
        if (!isVisibleToUser) {
            locale_view?.visibility = View.GONE
            presenter?.updateVideoState(false, false, beautyEnabled)
            freeTimesDialog?.dismiss()
            locale_view?.removeAllViews()
        } else {
            // When visible, the UI is refreshed and the video restarts only after permissions are
            // granted, with the second flag false, unlike onResume.
            locale_view?.visibility = View.VISIBLE
            refreshMatchUi()
            val helper = PermissionHelper(activity)
            helper.setOnGrantedListener { granted ->
                presenter?.updateVideoState(true, false, beautyEnabled)
            }
            helper.setDeniedListener { _, _, _ ->
            }
            helper.request(
                Manifest.permission_group.CAMERA,
                Manifest.permission_group.MICROPHONE,
                Manifest.permission_group.STORAGE
            )
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(paySuccessEvent: PaySuccessEvent?) {
        LogUtil.info("jdoe_match", "购买小额套餐成功")
        // After a purchase, prices and counts are reloaded and the top-up dialog is closed;
        // dismissAllowingStateLoss avoids an exception if state was already saved.
        this@VideoMatchUserFragment.presenter.loadMatchConfig()
        this@VideoMatchUserFragment.topUpDialog?.dismissAllowingStateLoss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: GetVideoMatchChanceEvent) {
        // Reloads the config so a newly granted chance appears in leftMatchCounts.
        this@VideoMatchUserFragment.presenter.loadMatchConfig()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VideoMatchCallEndEvent) {
        LogUtil.debug("jdoe_match", "call_end $leftMatchCounts")
        val config = VideoMatchManager.getInstance().getMatchConfig()
        val isCanHelfTime = config.getIsCanHalTime()

        // MCN users see the end-of-call dialog with the charged total; other users get the top-up
        // or guide dialog.
        if (UserManager.getInstance().user.isMcnUser) {
            McnMatchEndDialog(event.getUserInfo(), event.getChargeTotal()).showDialog(fragmentManager)
        }
        else {
            // This check uses only matchCost; for example, 0 free matches, balance 20 and
            // matchCost 30 show the top-up dialog, and otherwise the guide dialog's action starts
            // another match.
            if (leftMatchCounts < 1 && balance < matchCost) {
                showTopUpDialog()
            } else {
                VipGuideDialog(event.getUserInfo(), object : VipGuideDialog.Listener {
                    override fun onAction() {
                        toStartMatch()
                    }
                }).showDialog(fragmentManager)
            }
        }
        val userInfo = event.getUserInfo()
        val sex = userInfo?.getUserBase()?.getSex()
        // When the partner's sex value is 1 and the user is not a charge user, today's flag is
        // stored so initView restores filter 2, and the filter switches to 2 right away.
        if (sex == 1 && !UserManager.getInstance().user.isChargeUser) {
            val spUtils = SPUtils.getInstance()
            val dateKey = TimeUtils.dateFormat.format(Date().time)
            spUtils.put("match_$dateKey${UserManager.getInstance().user.userId}", true)
            this@VideoMatchUserFragment.applySexFilter(2)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
