/*
 * Drives the match screen as the View side of InduceMatchContract. The presenter from
 * createPresenter calls the show*Mode methods to switch between the waiting, looking, countdown,
 * running and become-VIP layouts, and calls the update* methods to refresh counters, the timer and
 * the progress bar. Each mode toggles view groups through the private set*ViewsVisible helpers,
 * and their call order decides the state of views they share. User taps reach the presenter only
 * after the permission check or the become-VIP button test passes. VipChangeEvent arrives over
 * EventBus between onViewCreated and onDestroyView, and the waiting and result dialogs are kept in
 * fields so later presenter calls can update or dismiss them.
 */
package vchat.video.induce

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.kevin.core.imageloader.FaceImageView
import com.kevin.core.utils.DensityUtil
import com.kevin.core.utils.LogUtil
import com.kevin.core.utils.StatusBarUtil
import com.opensource.svgaplayer.SVGAImageView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import vchat.common.agora.LocalPreviewManager
import vchat.common.analytics.Analytics
import vchat.common.call.CallPresenter
import vchat.common.entity.InduceCallUser
import vchat.common.entity.InduceMatch
import vchat.common.entity.ProductInfo
import vchat.common.helper.PermissionHelper
import vchat.common.manager.LocalH5Provider
import vchat.common.manager.VipChangeEvent
import vchat.common.mvp.ForegroundFragment
import vchat.common.widget.QttVideoView
import vchat.common.widget.dialog.RoomPayListDialog
import vchat.common.widget.dialog.TipsDialog
import vchat.common.widget.main.MyFrameLayout
import vchat.video.R
import vchat.video.view.InduceMatchVideoView

/**
 * Holds a CallPresenter as an extra presenter beside the main one, and callUser reads it back by
 * class.
 */
class InduceMatchFragment : ForegroundFragment<InduceMatchContract.Presenter>(), InduceMatchContract.View {

    /**
     * Returns true only when all three runtime permissions (microphone, storage write, camera) are
     * granted. It calls requireContext, so it can only run while the fragment is attached.
     */
    private val permissionChecker: () -> Boolean = {
        arrayOf("android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA").all {
            ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
        }
    }
    /**
     * Kept so updateWaitingProgress can push progress into it and the result dialogs can dismiss
     * it. It is null until showWaitingDialog runs, and every call on it is skipped while it is
     * null.
     */
    private var waitingDialog:InduceCallWaitingDialog?=null
    /**
     * showResultDialog opens resultDialog with the true flag, and showCallResultDialog opens
     * partnerResultDialog with the false flag. Each one is dismissed only through its own dismiss
     * method.
     */
    private var resultDialog:InduceCallResultDialog?=null
    private var partnerResultDialog:InduceCallResultDialog?=null


    override fun attachLocalPreview() {
        // Moves the shared local camera preview into the local_preview_view card.
        // clearLocalPreview empties the same card.
        LocalPreviewManager.getInstance().attachTo(requireView().findViewById<CardView>(R.id.local_preview_view))
    }

    override fun clearLocalPreview() {
        requireView().findViewById<CardView>(R.id.local_preview_view).removeAllViews()
    }


    override fun onCreateExtendPresenters() {
        super.onCreateExtendPresenters()
        // Registered here so callUser can fetch it with getExtendPresenter, and the cast in
        // callUser relies on this registration.
        registerExtendPresenter(CallPresenter())
    }



    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes request=false. After the system prompt, a still-missing permission leads to the
        // settings tip instead of a second request, and a full grant goes on to startLookingNow.
        checkPermissions(false)
    }

   private fun showPermissionDialog(){
       // Shown when permissions are still missing after a request, or on SDK below 23. Confirming
       // opens this app's system settings page so storage, camera and microphone can be granted
       // there.
       val helper = PermissionHelper(this.activity)
       val builder = TipsDialog.builder().setTitle(R.string.common_permission_request_title).setContent(
               helper.getPermissionNames("android.permission-group.STORAGE", "android.permission-group.CAMERA",
                       "android.permission-group.MICROPHONE")
       )
               .setConfirmText(R.string.common_confirm).setShowCancel(true).setConfirmListener { _, _ ->
                   // 跳转到应用设置页手动授权
                   startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                           Uri.fromParts("package", requireContext().packageName, null)))
                   false
               }
               .setCancelListener { _, _ -> false }
       builder.build(context).show()
   }


    override fun showBecomeVipMode(data: InduceMatch) {
        // Locks the preview by showing the lock icon and become_vip_btn, hiding the connection
        // layout, loading the avatar with blur radius 1 and showing a video thumbnail. The
        // visibility of become_vip_btn then acts as the flag the video taps in onViewCreated read
        // to choose between the VIP center and readyToCall.
        LogUtil.info("dev_induce","onBecomeVipMode")
        Analytics.instance.trackShow("807")
        requireView().findViewById<AppCompatImageView>(R.id.video_lock).visibility=View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.connection_layout).visibility=View.GONE
        val userAvatar = requireView().findViewById<FaceImageView>(R.id.user_avatar)
        userAvatar.setBlurRadius(1)
        userAvatar.loadImage(data.userAvatar)
        requireView().findViewById<AppCompatButton>(R.id.become_vip_btn).visibility=View.VISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.hiyoo_logo).visibility=View.GONE
        val videoView = requireView().findViewById<InduceMatchVideoView>(R.id.video_view)
        videoView.showThumbnail(data.userAvatar)
        requireView().findViewById<AppCompatButton>(R.id.become_vip_btn).setOnClickListener {
            Analytics.instance.trackClick("808")
            LocalH5Provider.getInstance().openVipCenter(mContext, "Vip Center", "?from=57&right=5")
        }
    }

    override fun showCountDownMode() {
        // Order matters here. Every helper writes girls_heads_animation, and
        // setCountdownViewsVisible(true) runs last, so the animation stays visible while the other
        // three groups are hidden.
        LogUtil.info("dev_induce","onCountDownMode")
        Analytics.instance.trackShow("809")
        requireView().findViewById<ConstraintLayout>(R.id.induce_root)
                .setPadding(0, StatusBarUtil.getStatusBarHeight(context), 0, DensityUtil.dp2px(context, 56f))
        setWaitingViewsVisible(false)
        setLookingViewsVisible(false)
        setRunningViewsVisible(false)
        setCountdownViewsVisible(true)
        requireView().findViewById<AppCompatImageView>(R.id.hiyoo_logo).visibility=View.GONE

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Top padding equals the status bar height and bottom padding is 56dp converted to pixels.
        // Every mode except running reapplies this same padding.
        requireView().findViewById<ConstraintLayout>(R.id.induce_root)
                .setPadding(0, StatusBarUtil.getStatusBarHeight(context), 0, DensityUtil.dp2px(context, 56f))
        requireView().findViewById<AppCompatButton>(R.id.start_match_btn).setOnClickListener {
            Analytics.instance.trackClick("801")
            // Starts looking only when all three permissions are already granted; otherwise it
            // asks for them.
            checkPermissions()
        }

        // Registered here and unregistered in onDestroyView, so VipChange runs only while the view
        // exists.
        EventBus.getDefault().register(this)

        requireView().findViewById<SVGAImageView>(R.id.video_call_btn).setOnClickListener {

            // A gone become_vip_btn means the video is not locked, so the tap asks the presenter
            // to start a call. A visible one sends the user to the VIP center instead. The
            // container click below repeats the same test.
            val becomeVipBtn=requireView().findViewById<AppCompatButton>(R.id.become_vip_btn)
            if (becomeVipBtn.visibility==View.GONE){
                Analytics.instance.trackClick("802")
                presenter.readyToCall()
            }else{
                LocalH5Provider.getInstance().openVipCenter(mContext, "Vip Center", "?from=57&right=5")
            }
        }
        requireView().findViewById<MyFrameLayout>(R.id.video_view_container).setOnClickListener {
            val becomeVipBtn=requireView().findViewById<AppCompatButton>(R.id.become_vip_btn)
            if (becomeVipBtn.visibility==View.GONE){
                Analytics.instance.trackClick("803")
                presenter.readyToCall()
            }else{
                LocalH5Provider.getInstance().openVipCenter(mContext, "Vip Center", "?from=57&right=5")
            }
        }
        requireView().findViewById<AppCompatImageView>(R.id.runing_close).setOnClickListener {
            Analytics.instance.trackClick("806")

            // Asks for confirmation first. Only the confirm button calls exitRunning, and cancel
            // leaves the running match untouched.
            TipsDialog.builder().setTitle(getString(R.string.are_you_sure_to_exit_match_now)).setConfirmListener { _, _ ->
                presenter.exitRunning()
                false
            }.setCancelListener { _, _ -> false }.build(context)
                    .show()
        }

        // Posted to the root view's queue so presenter.start runs after onViewCreated has returned
        // and every listener above has been set.
        requireView().findViewById<ConstraintLayout>(R.id.induce_root).post(object : Runnable {
            override fun run() {
                presenter.start()
            }
        })


    }

    override fun onStop() {
        super.onStop()
        LogUtil.info("dev_induce","onStop")
        // Tells the presenter the screen is no longer in the foreground, and onStart reverses
        // this.
        presenter?.onVisibleChanged(false)
    }

    override fun onStart() {
        super.onStart()
        LogUtil.info("dev_induce","onStart")
        presenter?.onVisibleChanged(true)
        // Called after onVisibleChanged(true), so any call the presenter is holding goes out only
        // once the fragment is marked visible.
        presenter?.flushPendingCall()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        LogUtil.info("dev_induce","isVisibleToUser:"+isVisibleToUser)
        // Leaving the tab resets the presenter and reports the tab as left. Becoming visible only
        // calls onPreviewPause.
        if (!isVisibleToUser){
            presenter?.reset()
            presenter?.leaveTab()
        }else if (isVisibleToUser){
            presenter?.onPreviewPause()
        }
    }


   /**
    * request defaults to true on the button path. With request false, or on SDK below 23 where
    * runtime requests do not apply, missing permissions show the settings dialog instead.
    * onRequestPermissionsResult ignores request code 0 and simply rechecks.
    */
   private fun checkPermissions(request: Boolean = true){
       if (!permissionChecker()){
           if (Build.VERSION.SDK_INT >= 23 && request) {
               ActivityCompat.requestPermissions(this.activity as Activity,
                       arrayOf("android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE",
                               "android.permission.CAMERA"), 0)
           } else {
                showPermissionDialog()
           }
       }else{
           presenter.startLookingNow()
       }
   }

    override fun showStaticMode() {
        // Ends with setWaitingViewsVisible(true), so the start button and girls_heads_animation
        // end up visible even though the countdown and running helpers wrote the animation just
        // before.
        LogUtil.info("dev_induce","onStaticMode")
        requireView().findViewById<ConstraintLayout>(R.id.induce_root)
                .setPadding(0, StatusBarUtil.getStatusBarHeight(context), 0, DensityUtil.dp2px(context, 56f))
        setLookingViewsVisible(false)
        setCountdownViewsVisible(false)
        setRunningViewsVisible(false)
        setWaitingViewsVisible(true)
        requireView().findViewById<AppCompatImageView>(R.id.hiyoo_logo).visibility=View.GONE

    }

    override fun showLookingMode() {
        LogUtil.info("dev_induce","onLookingMode")
        requireView().findViewById<ConstraintLayout>(R.id.induce_root)
                .setPadding(0, StatusBarUtil.getStatusBarHeight(context), 0, DensityUtil.dp2px(context, 56f))
        setCountdownViewsVisible(false)
        setWaitingViewsVisible(false)
        setLookingViewsVisible(true)
        // The animation starts after its view has been made visible, and stopLookingAnimation
        // cancels it.
        requireView().findViewById<LottieAnimationView>(R.id.looking_animation).playAnimation()
        // Runs after setCountdownViewsVisible(false) had shown girls_heads_animation; this helper
        // and the looking helper both hide it, so the animation stays gone in looking mode.
        setRunningViewsVisible(false)
        requireView().findViewById<AppCompatImageView>(R.id.hiyoo_logo).visibility=View.GONE

    }


    override fun showRunningMode(data: InduceMatch) {
        LogUtil.info("dev_induce","onRunningMode")
        // In running mode the status bar and 56dp padding move from induce_root to
        // running_inno_parant, and induce_root is left with no padding.
        requireView().findViewById<ConstraintLayout>(R.id.running_inno_parant)
                .setPadding(0, StatusBarUtil.getStatusBarHeight(context), 0, DensityUtil.dp2px(context, 56f))
        requireView().findViewById<ConstraintLayout>(R.id.induce_root)
                .setPadding(0, 0, 0, 0)
        setWaitingViewsVisible(false)
        setLookingViewsVisible(false)
        setCountdownViewsVisible(false)
        setRunningViewsVisible(true)

        // 更新显示的用户信息
        requireView().findViewById<AppCompatTextView>(R.id.user_name).text = data.nickname
        requireView().findViewById<AppCompatTextView>(R.id.user_sign).text = data.profile
        // Shown as the age, a middle dot and the nationality. For example, age 22 with nationName
        // Brazil gives "22 · Brazil".
        requireView().findViewById<AppCompatTextView>(R.id.user_attr).text = "${data.age} · ${data.nationName}"
        requireView().findViewById<FaceImageView>(R.id.user_avatar).apply {
            // Resets the blur radius, which showBecomeVipMode sets to 1, back to 0 before loading
            // the avatar.
            setBlurRadius(0)
            loadImage(data.userAvatar)
        }
        // hiyoo_logo is visible only in running mode, and every other mode hides it.
        requireView().findViewById<AppCompatImageView>(R.id.hiyoo_logo).visibility=View.VISIBLE

    }

    override fun stopLookingAnimation() {
        requireView().findViewById<LottieAnimationView>(R.id.looking_animation).cancelAnimation()
    }

    override fun updateLookingCount(num: Int) {
        requireView().findViewById<AppCompatTextView>(R.id.looking_girls_num).text = num.toString()
    }

    override fun showPayDialog(productInfo: ProductInfo,videoCost:Long) {

        // Inflated with no parent because RoomPayListDialog places the view itself.
        // video_call_needs is a format string filled in with videoCost.
        val topView =layoutInflater.inflate(R.layout.view_induce_call_pay_topview,null)
        topView.findViewById<AppCompatTextView>(R.id.video_call_cost).text= String.format(getString(R.string.video_call_needs),videoCost)
        topView.findViewById<AppCompatTextView>(R.id.num_diamond).text =productInfo.diamond.toString()
        topView.findViewById<AppCompatTextView>(R.id.real_price).text = getString(R.string.real_price_text,productInfo.real_price.toString())
        val dialog = RoomPayListDialog(productInfo, 56.toString(),topView )
        dialog.setCallBack(object : RoomPayListDialog.CallBack{
            override fun onCancel() {
                // Closing the pay dialog without paying resets the presenter and then restarts the
                // call flow.
                presenter.reset()
                presenter.startCallFlow()
            }
        })
        dialog.showDialog(childFragmentManager)
    }

    override fun callUser(user: InduceCallUser) {
         // The cast depends on the CallPresenter registered in onCreateExtendPresenters.
         val callPresenter=getExtendPresenter(CallPresenter::class.java) as CallPresenter
        callPresenter.callVideoDirect(user,"4")
    }
    override fun updateCountdownTime(time: String) {
        requireView().findViewById<AppCompatTextView>(R.id.countdown_time).text = time
    }
    override fun updateWaitingCount(num: Int) {
        requireView().findViewById<AppCompatTextView>(R.id.waiting_girls_num).text = num.toString()
    }

    override fun releaseVideo() {
        // Any exception from finding or stopping the video view is caught and dropped, so callers
        // carry on whether or not the view is present.
        try {
            requireView().findViewById<InduceMatchVideoView>(R.id.video_view)?.stop()
        } catch (e: Exception) {
        }
    }

    override fun updateProgressBar(length: Long) {
        val face: View = requireView().findViewById(R.id.progress_bar)
        val layoutParams = face.layoutParams
        // The width is set in pixels straight from length, truncated to Int. For example, a length
        // of 240 gives a bar 240 px wide; the scale comes from the presenter.
        layoutParams.width = length.toInt()
        face.layoutParams = layoutParams
    }

    override fun showVideoPlaying(data: InduceMatch) {
        requireView().findViewById<AppCompatImageView>(R.id.video_lock).visibility=View.GONE
        requireView().findViewById<RelativeLayout>(R.id.connection_layout).visibility=View.VISIBLE
        val videoView = requireView().findViewById<InduceMatchVideoView>(R.id.video_view)
        // The cover shows the avatar over a fixed ARGB placeholder color until hideCover runs on
        // the first frame or an error.
        videoView.cover.apply {
            visibility=View.VISIBLE
            setPlaceholder(ColorDrawable(0xAA582DBC.toInt()))
            setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            loadImage(data.userAvatar)
        }

        videoView.apply{
            // Stops any earlier clip before switching the URL, and mutes before prepare(true) so
            // no sound plays. onPrepared mutes again.
            stop()
            setMute(true)
            setVideoUrl(data.videoUrl)
            prepare(true)
            setVideoPlayerListener(object : QttVideoView.IVideoPlayer {
                override fun onPrepared() {
                    videoView.setMute(true)
                }
                // On the first frame, if the presenter still reports running, this hides the lock
                // and connection layout, drops the cover and lets the presenter start the running
                // phase. A first frame after the match has exited changes nothing.
                override fun onRenderStart2() {
                    LogUtil.info("dev_induce","onFirstFrameShow")
                    if (presenter.isRunning()){
                        requireView().findViewById<AppCompatImageView>(R.id.video_lock).visibility=View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.connection_layout).visibility=View.GONE
                        videoView.hideCover()
                        presenter.startRunning()
                    }
                }

                override fun onBufferingStart2() {

                }

                override fun onBufferingEnd2() {

                }

                override fun onComplete() {

                }

                // Errors follow the same path as the first frame, so a clip that fails to play
                // still moves a running match forward.
                override fun onError(errorCode: Int) {
                    LogUtil.info("dev_induce","onFirstFrameShow")
                    if (presenter.isRunning()){
                        requireView().findViewById<AppCompatImageView>(R.id.video_lock).visibility=View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.connection_layout).visibility=View.GONE
                        videoView.hideCover()
                        presenter.startRunning()
                    }
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        requireView().findViewById<InduceMatchVideoView>(R.id.video_view)?.destroy()
    }

    /**
     * The counter, text, start button, tip and girls_heads_animation all follow show. The other
     * three helpers also write the animation, so whichever helper runs last decides its state.
     */
    private fun setWaitingViewsVisible(show: Boolean) {
        requireView().findViewById<AppCompatTextView>(R.id.waiting_girls_num).visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.girls_waiting_text).visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatButton>(R.id.start_match_btn).visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.find_girl_tip).visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<SVGAImageView>(R.id.girls_heads_animation).visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun setRunningViewsVisible(show: Boolean) {
        requireView().findViewById<ConstraintLayout>(R.id.running_group).visibility = if (show) View.VISIBLE else View.GONE
        // Hides become_vip_btn, girls_heads_animation and video_lock whatever show is, so any mode
        // that calls this helper clears the VIP lock. Only showBecomeVipMode brings the lock back.
        requireView().findViewById<AppCompatButton>(R.id.become_vip_btn).visibility = View.GONE
        requireView().findViewById<SVGAImageView>(R.id.girls_heads_animation).visibility = View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.video_lock).visibility = View.GONE
    }


    private fun setCountdownViewsVisible(show: Boolean) {
        requireView().findViewById<AppCompatTextView>(R.id.countdown_used_up).visibility =
                if (show) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.countdown_time).visibility =
                if (show) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.countdown_tip).visibility =
                if (show) View.VISIBLE else View.GONE
        // Sets girls_heads_animation visible even when show is false, as in static and looking
        // modes, where a later helper call decides its final state.
        requireView().findViewById<SVGAImageView>(R.id.girls_heads_animation).visibility =
                View.VISIBLE
    }


    private fun setLookingViewsVisible(show: Boolean) {
        requireView().findViewById<AppCompatTextView>(R.id.looking_title).visibility =
                if (show) View.VISIBLE else View.GONE
        requireView().findViewById<LottieAnimationView>(R.id.looking_animation).visibility =
                if (show) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.looking_girls_num).visibility =
                if (show) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.looking_tip).visibility =
                if (show) View.VISIBLE else View.GONE
        // Hides girls_heads_animation whatever show is.
        requireView().findViewById<SVGAImageView>(R.id.girls_heads_animation).visibility =
                View.GONE
    }

    /**
     * 收到VIP或钻石充值的EventBus事件后在主线程进行相应的处理
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun VipChange(event: VipChangeEvent) {
        // The VIP info goes to the presenter first. A VIP recharge then resumes the match, a
        // diamond recharge marks the presenter ready and sends any pending call, and any other
        // event only updates the info.
        if (presenter !=null){
            presenter.updateVipInfo(event.info)
        }
        if (event.isVipRecharge()){
            LogUtil.debug("dev_induce", "充VIP了")
            presenter.resumeIfVip()
        } else if (event.isDiamondRecharge()){
            LogUtil.debug("dev_induce", "充钻石了")
            presenter.markReady()
            presenter.flushPendingCall()
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_inducematch

    override fun initView(view: View?) {
    }

    override fun createPresenter(): InduceMatchContract.Presenter = InduceMatchPresenter()

    override fun showWaitingDialog(data:InduceMatch) {
        // Keeps the returned dialog so updateWaitingProgress and the result dialogs can reach it.
        // A second call replaces the reference.
        waitingDialog=InduceCallWaitingDialog.show(childFragmentManager,data.userAvatar)
    }
    override fun updateWaitingProgress(progress:Float){
        waitingDialog?.setProgress(progress)
    }
    override fun showCallResultDialog(data: InduceMatch) {
        // The waiting dialog is dismissed before the partner result dialog opens with the false
        // flag and the nickname. dismissPartnerResultDialog closes it later.
        waitingDialog?.dismiss()
        partnerResultDialog=InduceCallResultDialog.show(childFragmentManager,false,data.nickname)

    }
    override fun dismissPartnerResultDialog(){
        partnerResultDialog?.dismiss()
    }
    override fun showResultDialog(data: InduceMatch) {
        // Same order as showCallResultDialog, but with the true flag, and the reference is stored
        // for dismissResultDialog.
        waitingDialog?.dismiss()
        resultDialog =InduceCallResultDialog.show(childFragmentManager,true,data.nickname)
    }
    override fun dismissResultDialog() {
        resultDialog?.dismiss()
    }

}
