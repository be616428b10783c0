/*
 * Declares the contract between the home filter screen and its presenter. The presenter's abstract
 * operations start loads and checks, and the View callbacks receive their results. Several of
 * these results are nullable, and the view must handle null.
 */
package vchat.contacts.main

import com.opensource.svgaplayer.SVGAVideoEntity
import vchat.common.entity.AnchorResponse
import vchat.common.entity.InviteResponnse
import vchat.common.entity.LiveShowConfig
import vchat.common.entity.LureInfo
import vchat.common.entity.McnRec
import vchat.common.entity.NightClubConfig
import vchat.common.entity.response.DrawVideoInfo
import vchat.common.manager.CountryManager
import vchat.common.manager.VipManager
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

interface MainFilterContract {


    /**
     * Callbacks that the presenter invokes with loaded data or state; several take nullable
     * results, which the view must handle.
     */
    interface View : ForegroundView {
        //显示游戏入口
        fun showGameIcon(hasNewGame: Boolean, create: Boolean)
        //显示插入广告（非VIP限制），null 表示不显示
        fun showVipLimit(info: LureInfo?)
        //播放SVGA
        fun onSvgaLoaded(info: SVGAVideoEntity)
        //绑定邀请码结果
        fun onCommitInviteCode(res: InviteResponnse?)
        //邀请通话扣费结果
        fun onInviteCallCharge(res: InviteResponnse?)
        //显示appsflyer的视图
        fun onPullNewUser(res: InviteResponnse?)
        //转盘抽奖结果
        fun onDrawVideo(drawVideoInfo: DrawVideoInfo?)
        /**
         * Receives a nullable code, so the view must cope with an error that has no code.
         */
        fun onDrawError(icCode: Int?)
        //免费视频主播
        fun onFreeVideoMcn(res: AnchorResponse?, free_video_times: Int?, isDeriectCall: Boolean)
        //显示MCN视图
        fun onMcnRec(res: McnRec?)
        //显示VipInfo
        fun onGotVipInfo(vipInfo: VipManager.VipInfo)
        /**
         * Takes no argument, unlike the two VipInfo callbacks that follow.
         */
        fun onVipStatusError()
        fun onRefreshVipInfo(vipInfo: VipManager.VipInfo)
        //显示国家列表
        fun onDataGet(dataList: List<CountryManager.Country>, vipInfo: VipManager.VipInfo?)
        //显示夜店视图
        fun onNightClubConfigLoaded(config: NightClubConfig)
        //显示主播视图
        fun onLiveShowConfig(config: LiveShowConfig)
        //显示Lure视图
        fun showLureDialog(info: LureInfo)
        /**
         * These four callbacks take no data; each only asks the view to show or open an entry.
         */
        fun showLuckGameEntry()
        fun onNightClubClosed()
        fun openLuckGame()
        fun showVideoMatchEntry()
    }


    /**
     * Being a ForegroundPresenter of this View, an implementation can only drive views that
     * implement the callbacks above.
     */
    abstract class Presenter : ForegroundPresenter<View>() {

        abstract fun loadData()///准备加载筛选框的数据

        /**
         * Returns null when no country list is available, so callers must check before use.
         */
        abstract fun getCountries(): List<CountryManager.Country>?

        abstract fun checkVipLimit()

        abstract fun checkGameIcon()

        abstract fun clickGameIcon()

        abstract fun bindInviteCode(inviteCode: String?, inviteFrom: String?)

        abstract fun loadInviteCallCharge()

        abstract fun loadInvitee()

        abstract fun loadFreeVideo()//转盘抽奖

        /**
         * nextPage asks for a further page rather than the first one; videoId may be null.
         */
        abstract fun loadFreeVideoMcn(videoId: Int?, nextPage: Boolean)

        abstract fun refreshVipInfo()

        abstract fun refreshVipStatus()

        abstract fun loadMcnRec()

        abstract fun loadNightClubConfig()

        abstract fun loadLiveConfig()

        abstract fun openLiveShow()

        /**
         * A synchronous query, unlike the load methods, which report back through View callbacks.
         */
        abstract fun isRewardAdMissing(): Boolean

        /**
         * The presenter decides whether the treasure box shows.
         */
        abstract fun shouldShowTreasureBox(): Boolean

        /**
         * isEnter marks whether the lure is being prepared on entering the screen.
         */
        abstract fun prepareLure(info: LureInfo, isEnter: Boolean)

        abstract fun cancelLoading()
    }
}
