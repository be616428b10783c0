/*
 * Runs the anchor-side video match screen: it checks permissions, refreshes balance and match
 * configuration through the presenter, then either routes to the waiting screen or shows a
 * recharge or top-up dialog. The match flow is asynchronous. toStartMatch asks for permissions,
 * the presenter reloads VIP info and calls onVipInfo with isNeedMatch true, and startMatch then
 * reads the balance, costs and free counts cached by earlier onVipInfo and onMatchConfig
 * callbacks. EventBus events for payment, VIP change, count change and call end refresh that
 * cached state or open the follow-up dialogs. Visibility and lifecycle callbacks switch the
 * presenter's video preview on and off.
 */
package vchat.contacts.match

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import com.airbnb.lottie.LottieDrawable
import com.alibaba.android.arouter.launcher.ARouter
import com.kevin.core.utils.LogUtil
import kotlinx.android.synthetic.main.fragment_video_matching.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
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
import vchat.common.singleClick
import vchat.common.video.VideoMatchManager
import vchat.common.widget.dialog.GetFreeTimesDialog
import vchat.common.widget.dialog.McnMatchEndDialog
import vchat.common.widget.dialog.TopUpMatchTimesDialog
import vchat.common.widget.dialog.VerticalTipsDialog
import vchat.common.widget.dialog.VipExpireDialog
import vchat.common.widget.dialog.VipGuideDialog
import vchat.contacts.R

class VideoMatchAnchorFragment : ForegroundFragment<VideoMatchPresenter>(), VideoMatchingContract.View, ForegroundView {
    private var topUpDialog: TopUpMatchTimesDialog? = null
    private var freeTimesDialog: GetFreeTimesDialog? = null
    /**
     * Set in onStop and read in onResume, so the preview is restarted only after the fragment has
     * actually been stopped, not on every resume.
     */
    private var wasStopped = false
    /**
     * Balance cached from the last non-null VipInfo and compared against matchCost or filterCost
     * before a match starts.
     */
    private var userBalance: Long = 0
    /**
     * Free matches left, taken from the match config or from MatchCountChangeEvent.
     */
    private var leftMatchCounts = 0
    private var beautyEnabled = true
    private val REQUEST_PERMISSION_CODE = 100
    /**
     * Selects the charging rule in canStartMatch and is sent to the waiting screen as filterSex; 0
     * means free counts first, then matchCost, and any other value means filterCost.
     */
    private var payType = 0


    /**
     * Resets the MCN charge state first so a previous decision does not carry over. Example:
     * payType 0, leftMatchCounts 0, matchCost 50, userBalance 30 sets the flag, sets the charge
     * total to 50 and returns false. With leftMatchCounts 1 it returns true with the flag cleared
     * and the total 0.
     */
    private fun canStartMatch(): Boolean {
        VideoMatchManager.getInstance().setMcnChargeTotal(0)
        VideoMatchManager.getInstance().setMcnFlag(false)
        if (payType == 0) {
            if (leftMatchCounts > 0) return true
            VideoMatchManager.getInstance().setMcnFlag(true)
            VideoMatchManager.getInstance().setMcnChargeTotal(matchCost)
            if (userBalance < matchCost) return false
        } else {
            VideoMatchManager.getInstance().setMcnFlag(true)
            VideoMatchManager.getInstance().setMcnChargeTotal(filterCost)
            if (userBalance < filterCost) return false
        }
        return true
    }

    private fun setListener() {
        locale_view?.singleClick { toStartMatch() }
        iv_beauty_enable?.setOnClickListener {
            beautyEnabled = !beautyEnabled
            if (beautyEnabled) {
                iv_beauty_enable.setImageResource(R.mipmap.ic_beauty_open)
            } else {
                iv_beauty_enable.setImageResource(R.mipmap.ic_beauty_close)
            }
            presenter.toggleVoiceEngine(beautyEnabled)
        }
        iv_history?.setOnClickListener {
            ARouter.getInstance().build("/video/match/history").navigation(activity, REQUEST_PERMISSION_CODE)
        }
        // The label text doubles as the expand state: empty text means rows 3 to 5 are showing, so
        // a click collapses them and restores "More"; otherwise it expands them and clears the
        // text.
        tvMore?.singleClick {
            if (TextUtils.isEmpty(it.text)) {
                rlTask3.visibility = View.GONE
                rlTask4.visibility = View.GONE
                rlTask5.visibility = View.GONE
                it.text = "More"
                it.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.mipmap.ic_more)
            } else {
                rlTask3.visibility = View.VISIBLE
                rlTask4.visibility = View.VISIBLE
                rlTask5.visibility = View.VISIBLE
                it.text = null
                it.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.mipmap.ic_up)
            }
        }
        tvCoinGo?.singleClick {
            LocalH5Provider.getInstance().openCoinPage(this@VideoMatchAnchorFragment.context, "", "")
        }
    }


    /**
     * A single dialog instance is kept; it is dismissed before showing so a repeat call does not
     * stack a second copy.
     */
    private fun showTopUpDialog() {
        if (topUpDialog == null) topUpDialog = TopUpMatchTimesDialog()
        topUpDialog?.dismissAllowingStateLoss()
        topUpDialog?.showDialog(fragmentManager)
    }

    /**
     * With payType 0 the shortfall is in match times, so the top-up dialog opens; otherwise a
     * diamond-recharge prompt opens the recharge page.
     */
    private fun showRechargeDialog() {
        if (payType == 0) {
            showTopUpDialog()
        } else {
            val builder = VerticalTipsDialog.builder()
            builder.setTitle(vchat.common.R.string.insufficient)
            builder.setContent(this@VideoMatchAnchorFragment.getString(R.string.you_have_insuficient_diamond_please_recharge_start))
            builder.setRightVisible(true)
            builder.setRightText(vchat.common.R.string.charge)
            builder.setRightBackground(vchat.common.R.drawable.common_shape_bg_dialog_right)
            builder.setRightTextColor(-1)
            builder.setRightTextSize(16)
            builder.setLeftText("")
            builder.setCancelable(true)
            builder.setRightListener { _, _ ->
                LocalH5Provider.getInstance().openRecharge(mContext, "", "?from=22")
                false
            }
            builder.setLeftListener { _, _ -> false }
            builder.build(mContext).show()
        }
    }

    override fun createPresenter(): VideoMatchPresenter {
        return VideoMatchPresenter()
    }

    /**
     * Task rows are filled by list position, index 0 to 4 into the five fixed rows, and entries
     * past the fifth are ignored. "More" appears only when there are more than two tasks. A null
     * task or empty list leaves the rows untouched, and each row shows progress as
     * current/finished.
     */
    override fun onMatchTask(task: MatchTask?) {
        task?.apply {
            tvCoin.text = xCoin.toString()
            if (!taskList.isNullOrEmpty()) {
                val list = taskList!!
                if (list.size <= 2) {
                    tvMore.visibility = View.GONE
                } else {
                    tvMore.visibility = View.VISIBLE
                }

                var i = 0
                list.forEach {
                    if (i == 0) {
                        rlTask.visibility = View.VISIBLE
                        tvVideo.text = it.title.toString()
                        tvVideo2.text = "${it.currentCount}/${it.finishedCount}"
                    } else if (i == 1) {
                        rlTask2.visibility = View.VISIBLE
                        tvCall.text = it.title.toString()
                        tvCall2.text = "${it.currentCount}/${it.finishedCount}"
                    } else if (i == 2) {
                        rlTask3.visibility = View.VISIBLE
                        tvGifts.text = it.title.toString()
                        tvGifts2.text = "${it.currentCount}/${it.finishedCount}"
                    } else if (i == 3) {
                        rlTask4.visibility = View.VISIBLE
                        tvIndividual.text = it.title.toString()
                        tvIndividual2.text = "${it.currentCount}/${it.finishedCount}"
                    } else if (i == 4) {
                        rlTask5.visibility = View.VISIBLE
                        tvCheck.text = it.title.toString()
                        tvCheck2.text = "${it.currentCount}/${it.finishedCount}"
                    }
                    i++
                }
            }
        }
    }

    /**
     * Called from onVipInfo after a fresh balance load, so canStartMatch sees current values.
     */
    fun startMatch() {
        if (canStartMatch()) {
            val postcard = ARouter.getInstance().build("/video/match/waiting")
            postcard.withInt("filterSex", payType)
            postcard.navigation(context)
        } else showRechargeDialog()
    }

    /**
     * Loads the anchor task list the first time the lazy-load hook runs; onResume reloads it while
     * visible.
     */
    override fun tryLazyLoad() {
        super.tryLazyLoad()
        presenter?.doAnchorMatchTask()
    }

    /**
     * Matching is not started here directly. Once permissions are granted, loadVipInfo(true)
     * refreshes the balance, and its onVipInfo callback calls startMatch.
     */
    fun toStartMatch() {
        val helper = PermissionHelper(activity)
        helper.setOnGrantedListener {
            LogUtil.debug("alex_match", payType.toString())
            // 检查余额是否大于0
            presenter.loadVipInfo(true)
        }
        helper.setDeniedListener { _, _, _ -> }
        helper.request(
            Manifest.permission_group.CAMERA,
            Manifest.permission_group.MICROPHONE,
            Manifest.permission_group.STORAGE
        )
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_video_matching
    }

    /**
     * Registers for EventBus here; onDestroy unregisters, so the subscriber methods below only
     * receive events between these two calls.
     */
    override fun initView(view: View?) {
        animation_view?.setAnimation("video_match.json")
        animation_view?.repeatCount = LottieDrawable.INFINITE
        animation_view?.playAnimation()
        setListener()
        EventBus.getDefault().register(this)
        presenter.loadVipInfo(false)
        presenter.loadMatchConfig()
    }


    /**
     * Any VIP change can alter balance and match costs, so both are reloaded without starting a
     * match.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun VipChange(vipChangeEvent: VipChangeEvent?) {
        LogUtil.info("alex_match", "VIP信息变动")
        presenter.loadVipInfo(false)
        presenter.loadMatchConfig()
    }

    /**
     * The expiry dialog shows only for a user with VIP time and expireState 1. A null vipInfo
     * keeps the previously cached balance, which is still pushed to VideoMatchManager.
     */
    override fun onVipInfo(vipInfo: VipManager.VipInfo?, isNeedMatch: Boolean) {
        if (vipInfo != null && vipInfo.vipTime > 0 && vipInfo.expireState == 1) {
            VipExpireDialog(4).showDialog(fragmentManager)
        }
        if (vipInfo != null) {
            userBalance = vipInfo.balance
        }

        VideoMatchManager.getInstance().setBalance(userBalance)

        if (isNeedMatch) {
            startMatch()
        }

    }

    override fun onCreateExtendPresenters() {
        super.onCreateExtendPresenters()
        registerExtendPresenter(VideoMatchTimesPresenter())
    }

    private var matchCost = 0
    private var filterCost = 0

    /**
     * A null config leaves the previous costs and counts in place.
     */
    override fun onMatchConfig(matchConfig: MatchConfig?) {
        if (matchConfig != null) {
            this.matchCost = matchConfig.matchCost
            this.filterCost = matchConfig.filterCose
            this.leftMatchCounts = matchConfig.leftMatchCounts
            matchConfig.isCanHalTime
        }
        updateView()
    }

    /**
     * Returning from the history screen with RESULT_OK restarts the permission-then-match flow.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PERMISSION_CODE && resultCode == Activity.RESULT_OK) {
            toStartMatch()
        }
    }

    private fun updateView() {
    }

    /**
     * Replaces whatever preview view was bound before, so only one preview view is attached.
     */
    override fun onBindLocaleView(localeView: View?) {
        locale_view.removeAllViews()
        locale_view.addView(localeView)
    }

    override fun onAppEnterSetting(settingResponse: AppEnterSettingResponse?) {

    }

    /**
     * Unregisters from EventBus and saves the match-times timer state before the presenter goes
     * away.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        getExtendPresenter(VideoMatchTimesPresenter::class.java).cancelTimerAndSave()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ToRechargeEvent) {
        showRechargeDialog()
    }

    /**
     * Stops the match-times timer while the fragment is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        getExtendPresenter(VideoMatchTimesPresenter::class.java).cancelTimer()
    }

    /**
     * The video is restarted only if the fragment was stopped and is visible. The task list is
     * refreshed on every visible resume.
     */
    override fun onResume() {
        super.onResume()
        if (wasStopped && isUserVisible) {
            presenter.updateVideoState(true, true, beautyEnabled)
        }
        if (isUserVisible) {
            presenter?.doAnchorMatchTask()
        }
    }

    /**
     * Turns video off and marks the fragment stopped so onResume knows to restart it.
     */
    override fun onStop() {
        super.onStop()
        wasStopped = true
        presenter?.updateVideoState(false, false, beautyEnabled)
    }

    /**
     * Only non-VIP, non-MCN users have their free count updated from this event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshMatchCount(event: MatchCountChangeEvent) {
        if (UserManager.getInstance().user.is_vip <= 0 && !UserManager.getInstance().user.isMcnUser) {
            leftMatchCounts = event.getMatchCounts()
            updateView()
        }
    }

    /**
     * Hiding turns video off, closes the free-times dialog and detaches the preview. Showing asks
     * for permissions again and starts the preview once they are granted.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isUserVisible = isVisibleToUser
        LogUtil.debug("alex_match", "setUserVisibleHint isVisibleToUser:$isVisibleToUser")
        if (!isVisibleToUser) {
            locale_view?.visibility = View.GONE
            presenter?.updateVideoState(false, false, beautyEnabled)
            freeTimesDialog?.dismiss()
            locale_view?.removeAllViews()
        } else {
            locale_view?.visibility = View.VISIBLE
            updateView()
            val helper = PermissionHelper(activity)
            helper.setOnGrantedListener {
                presenter?.updateVideoState(true, false, beautyEnabled)
            }
            helper.setDeniedListener { _, _, _ -> }
            helper.request(
                Manifest.permission_group.CAMERA,
                Manifest.permission_group.MICROPHONE,
                Manifest.permission_group.STORAGE
            )
        }
    }

    /**
     * After a purchase, counts and costs are reloaded and the open top-up dialog is closed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PaySuccessEvent?) {
        LogUtil.info("alex_match", "购买小额套餐成功")
        presenter.loadMatchConfig()
        topUpDialog?.dismissAllowingStateLoss()
    }


    /**
     * Reloads the configuration so a newly granted match chance updates leftMatchCounts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: GetVideoMatchChanceEvent) {
        presenter.loadMatchConfig()
    }

    /**
     * MCN users get a summary with the call's charge total. Other users get the top-up dialog only
     * when both free counts and balance are short. Example: leftMatchCounts 0, userBalance 20,
     * matchCost 50 shows top-up. With userBalance 60, the VIP guide opens instead, and its action
     * starts a new match.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VideoMatchCallEndEvent) {
        LogUtil.debug("alex_match", "call_end $leftMatchCounts")
        val isCanHal = VideoMatchManager.getInstance().matchConfig.isCanHalTime
        val isMcnUser = UserManager.getInstance().user.isMcnUser
        if (isMcnUser) {
            McnMatchEndDialog(event.getUserInfo(), event.getChargeTotal()).showDialog(fragmentManager)
        } else {
            if (leftMatchCounts < 1 && userBalance < matchCost) { //免费次数少于1次并且账户余额少于房费

                //显示购买次数
                showTopUpDialog()
            } else {
                //显示会员引导
                VipGuideDialog(event.getUserInfo(), object : VipGuideDialog.Listener {
                    override fun onAction() {
                        toStartMatch()
                    }
                }).showDialog(fragmentManager)
            }
        }
    }

}
