/*
 * Plays a recommended user's intro video with a progress bar and shows their avatar, name, online
 * state and video call cost, plus a button to start a video call. The "online_user" JSON is parsed
 * into a RecommendUser, and every view except the close button is set up from it. Once the first
 * frame renders, the presenter's timer keeps calling updateProgress; when playback completes, the
 * user detail page opens and this screen finishes. The presenter also loads the country flag and
 * passes it back through showCountryFlag.
 */
package vchat.contacts.match

import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.kevin.core.app.KlCore
import com.kevin.core.utils.GsonUtil
import com.kevin.core.utils.StatusBarUtil

import kotlinx.android.synthetic.main.activity_rcmduservideo.*

import vchat.common.call.CallPresenter
import vchat.common.entity.OnlineUsers
import vchat.common.entity.RecommendUser
import vchat.common.mvp.ForegroundActivity
import vchat.common.widget.QttVideoView
import vchat.contacts.R
import vchat.contacts.match.contract.RecommendUserVideoContract

@Route(path = "/contacts/match/recommend_user_video")
class RecommendUserVideoActivity : ForegroundActivity<RecommendUserVideoPresenter>(), RecommendUserVideoContract.View {

    /**
     * Holds an OnlineUsers object as JSON under the "online_user" route key; if it is empty or
     * cannot be parsed, recommendUser stays null.
     */
    @JvmField
    @Autowired(name = "online_user")
    var gsonOnlineUser: String? = ""
    /**
     * While this is null, the whole setup block below is skipped and only the close button gets a
     * listener.
     */
    private var recommendUser: RecommendUser? = null

    override fun onInitView(savedInstanceState: Bundle?) {
        super.onInitView(savedInstanceState)
        setStatusBarMode(1)
        setContentView(R.layout.activity_rcmduservideo)

        if (!TextUtils.isEmpty(gsonOnlineUser)) {
            GsonUtil.fromJson(gsonOnlineUser, OnlineUsers::class.java)?.apply {
                // The constructor arguments are positional, so their order must match
                // RecommendUser; several slots are passed as null, and the call cost comes from
                // videoChargeNum.
                recommendUser = RecommendUser(userId,globalId,ryId,relation,nickname,avatar,telephone,sex,remark,remarked,
                    updateTime, region, birthday, countryCode, null, backgroundImg, nickId,null,nation,null, null, vip, level, isOnline)
                    .setCallCost(videoChargeNum).setRecommendVideo(recommendVideo)
            }
        }

        recommendUser?.run {
            val lp = video_progress.layoutParams as ConstraintLayout.LayoutParams
            // Moves the progress bar down by the status bar height so the bar is not hidden under
            // it.
            lp.topMargin = StatusBarUtil.getStatusBarHeight(this@RecommendUserVideoActivity)

            if (!TextUtils.isEmpty(recommendVideo)) {
                video_view.setVideoUrl(recommendVideo)
                video_view.prepare(false)
                video_view.setVideoPlayerListener(object : QttVideoView.IVideoPlayer {
                    override fun onPrepared() {
                    }

                    override fun onBufferingStart2() {
                    }

                    override fun onBufferingEnd2() {
                    }

                    override fun onError(s: Int) {
                    }

                    // The timer starts only after frames render, so the bar does not advance while
                    // the video is still loading.
                    override fun onRenderStart2() {
                        presenter.startProgressTimer()
                    }

                    override fun onComplete() {
                        // Sets the bar to full, because the timer's last tick may have read a
                        // position just short of the end.
                        video_progress.progress = 100

                        ARouter.getInstance().build("/contacts/detail").apply {
                            withLong("user_id", userId)
                        }.navigation(this@RecommendUserVideoActivity)
                        finish()
                    }
                })
            }

            user_avatar.setPlaceholder(R.drawable.default_avatar)
            user_avatar.asCircle()
            user_avatar.load(thumbnailAvatar)
            user_avatar.setOnClickListener {
                ARouter.getInstance().build("/contacts/detail").apply {
                    withLong("user_id", userId)
                }.navigation(this@RecommendUserVideoActivity)
            }
            user_name.text = showNickname

            if(isOnline){
                user_online_layout.visibility = View.VISIBLE
            }else{
                user_online_layout.visibility = View.GONE
            }
            // A cost of 0 shows the "free" string and hides the unit; a cost of 30 shows "30" with
            // the unit.
            if (callCost == 0) {
                video_cost.text = KlCore.getContext().getString(R.string.free)
                cost_unit.visibility = View.GONE
            } else {
                video_cost.text = "$callCost"
                cost_unit.visibility = View.VISIBLE
            }

            videocall_img.setOnClickListener {
                // This works only because onPrePresenterInit registered a CallPresenter.
                val callP = getExtendPresenter(CallPresenter::class.java) as CallPresenter
                callP.callVideoByUid(userId,false,0,null,"10")
            }
            presenter.loadCountryFlag(nation)
        }

        page_close.setOnClickListener {
            finish()
        }
    }

    /**
     * An empty flag leaves the country view unchanged.
     */
    override fun showCountryFlag(flag: String) {
        if (flag.isNotEmpty()) {
            country_view.load(flag)
        }
    }

    override fun createPresenter(): RecommendUserVideoPresenter {
        return RecommendUserVideoPresenter()
    }

    override fun onPrePresenterInit() {
        super.onPrePresenterInit()
        // Registered here so that getExtendPresenter can find it when the call button is tapped.
        registerExtendPresenter(CallPresenter())
    }

    override fun shouldUseLightStatusBar() = false

    override fun onDestroy() {
        video_view?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        video_view?.pause()
    }

    override fun onResume() {
        super.onResume()
        video_view?.resume()
    }

    override fun onStart() {
        super.onStart()
        // Also resumes in onStart, which covers returning to the screen after it was stopped.
        video_view?.resume()
    }

    override fun updateProgress() {
        val current = video_view.currentPos
        val duration = video_view.duration

        // While the duration is still 0, for example before the video is prepared, the update is
        // skipped, which avoids dividing by zero.
        if (duration > 0) {
            // Example: a position of 1500 and a duration of 6000 give 25; anything over 100 is
            // clamped.
            var progress = current * 100 * 1.0f / duration
            if (progress > 100) {
                progress = 100f
            }

            video_progress.progress = progress.toInt()
        }
    }
}
