/*
 * Opens a full-screen player for one recommended user whose data arrives as a JSON string through
 * an ARouter route. onInitView parses that JSON into a RecommendUser and shows it in a
 * MatchUserView. Follow and call actions go to MatchPresenter and CallPresenter, which
 * onPrePresenterInit registers, and the embedded video view is paused, resumed, stopped and
 * destroyed alongside the activity's lifecycle. Most list and VIP callbacks from the contract are
 * empty here.
 */
package vchat.contacts.match

import android.os.Bundle
import android.text.TextUtils
import android.view.ViewGroup
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.kevin.core.utils.GsonUtil
import kotlin.jvm.JvmField
import vchat.common.analytics.Analytics
import vchat.common.call.CallPresenter
import vchat.common.entity.AnchorResponse
import vchat.common.entity.OnlineUsers
import vchat.common.entity.RecommendUser
import vchat.common.manager.CountryManager
import vchat.common.manager.VipManager
import vchat.common.mvp.ForegroundActivity
import vchat.common.mvp.LocaleException
import vchat.common.widget.FaceToast
import vchat.common.widget.MatchFaceVideoView
import vchat.contacts.R
import vchat.contacts.match.contract.RecommendCountryContract

@Route(path = "/contacts/match/recommend_user_play")
class RecommendUserPlayActivity : ForegroundActivity<RecommendCountryPresenter>(),
    RecommendCountryContract.View, MatchUserView.BackClickListener, MatchAdapter.IMatchUser,
    CallPresenter.ICallAction {
    /**
     * Video view inside the MatchUserView; it stays null if that layout has no R.id.video_view,
     * and every lifecycle call on it is null-safe.
     */
    private var videoView: MatchFaceVideoView? = null

    @JvmField
    @Autowired(name = "online_user")
    var gsonOnlineUser: String? = ""

    override fun onSkipUser(userBase: RecommendUser?, pos: Int) {
    }

    override fun onLikeUser(userBase: RecommendUser?, pos: Int) {
    }

    override fun onInitView(savedInstanceState: Bundle?) {
        super.onInitView(savedInstanceState)
        setStatusBarMode(1)
        val view = MatchUserView(this, null)
        videoView = view.findViewById(R.id.video_view)
        // A null or empty string skips parsing, so the view is shown without a user.
        if (!TextUtils.isEmpty(gsonOnlineUser)) {
            val user: OnlineUsers? = GsonUtil.fromJson(gsonOnlineUser, OnlineUsers::class.java)
            if (user != null) {
                // Copies the parsed fields into a RecommendUser; call cost and recommended video
                // are set through chained setters after construction.
                val user1 = RecommendUser(
                    user.userId,
                    user.globalId,
                    user.ryId,
                    user.relation,
                    user.nickname,
                    user.avatar,
                    user.telephone,
                    user.sex,
                    user.remark,
                    user.remarked,
                    user.updateTime,
                    user.region,
                    user.birthday,
                    user.countryCode,
                    null,
                    user.backgroundImg,
                    user.nickId,
                    null,
                    user.nation,
                    null,
                    null,
                    user.vip,
                    user.level,
                    user.isOnline
                ).setCallCost(
                    user.videoChargeNum
                ).setRecommendVideo(user.recommendVideo)
                view.setUser(user1)
            }
        }
        view.adjustTagMargin()
        view.setListener(this)
        view.showBackButton()
        view.setBackClickListener(this)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        view.releaseVideo()
        setContentView(view)
    }

    /**
     * The toast shows on every tap, but tracking, marking as liked and skipUser run only the first
     * time for a user, because of the isLiked guard. A null userBase throws.
     */
    override fun onFollowUser(userBase: RecommendUser?, pos: Int) {
        FaceToast.show(this, getString(R.string.like_sent), 2000L)
        if (!userBase!!.isLiked()) {
            val params = HashMap<String, String>()
            params["uid"] = java.lang.String.valueOf(userBase.getUserId())
            Analytics.instance.trackClickWithParams("212", params)
            userBase.setLiked(true)
            getExtendPresenter(MatchPresenter::class.java).skipUser(userBase)
        }
    }

    override fun onCallStart() {}

    /**
     * Starts a video call through the registered CallPresenter with fixed extra arguments; a null
     * userBase throws.
     */
    override fun onChatUser(userBase: RecommendUser?, pos: Int) {
        getExtendPresenter(CallPresenter::class.java)
            .callVideoByUid(userBase!!.getUserId(), false, 0, null, "10")
    }

    /**
     * The video is stopped explicitly, since finish alone does not call stop.
     */
    override fun onBackClick() {
        finish()
        videoView?.stop()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        videoView?.stop()
    }

    override fun showNavTitleList(titles: List<CountryManager.Country>) {
        TODO("Not yet implemented")
    }

    override fun showRecommendList(recommendList: List<Any>, hasMore: Boolean, loadMore: Boolean) {
    }

    override fun showLoadError(e: LocaleException, loadMore: Boolean) {
    }

    override fun updateVipInfo(vipInfo: VipManager.VipInfo) {
    }

    override fun showVipInfo(vipInfo: VipManager.VipInfo) {
    }

    override fun showFreeVideoAnchor(
        res: AnchorResponse?, win_free_video_times: Int?, isDeriectCall: Boolean
    ) {
    }

    /**
     * Registering here, before presenter setup, lets getExtendPresenter find both presenters
     * later.
     */
    override fun onPrePresenterInit() {
        super.onPrePresenterInit()
        registerExtendPresenter(MatchPresenter())
        registerExtendPresenter(CallPresenter())
    }

    /**
     * The video view is destroyed before the superclass teardown.
     */
    override fun onDestroy() {
        videoView?.destroy()
        super.onDestroy()
    }

    /**
     * Pausing after the superclass call pairs with the resume in onResume.
     */
    override fun onPause() {
        super.onPause()
        videoView?.pause()
    }

    override fun onResume() {
        super.onResume()
        videoView?.resume()
    }
}
