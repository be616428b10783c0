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

/**
 * Filter panel contract. The Presenter is a ForegroundPresenter bound to this View.
 */
interface MainFilterContract {


    /**
     * Several show methods take nullable arguments, so implementations must handle null, for
     * example the lure, invite, draw video, MCN or age values.
     */
    interface View : ForegroundView {
        //显示插入广告视图
        fun showLureInfo(lureInfo: LureInfo?)
        //显示appsflyer的视图
        fun showInvite(invite: InviteResponnse?)
        fun showInviteFallback(invite: InviteResponnse?)
        //显示国家列表
        fun showCountries(countries: List<CountryManager.Country>, vipInfo: VipManager.VipInfo?)
        //显示Draw广告视图
        fun showDrawVideo(drawVideoInfo: DrawVideoInfo?)
        //显示MCN视图
        fun showMcn(mcnRec: McnRec?)
        //设置年龄滑块选择年龄
        fun showAge(age: Int?)
        //主播视图
        fun showInviteSecond(gotUsa: InviteResponnse?)
        //控制主播 更多按钮 vip 样式
        fun updateFlags(isVip: Boolean, showMore: Boolean)
        //普通视图
        fun showCommon()
        //显示VipInfo
        fun showVipInfo(vipInfo: VipManager.VipInfo)
        //播放SVGA
        fun playSvga(entity: SVGAVideoEntity)
        //显示Lure视图
        fun showLure(lureInfo: LureInfo)
        //显示VIp信息
        fun showVipDetail(vip: VipManager.VipInfo)
        //显示主播视图
        fun showLiveShow(config: LiveShowConfig)
        //显示anchor视图
        fun showAnchor(response: AnchorResponse?, age: Int?, loadMore: Boolean)
        //显示夜店视图
        fun showNightClub(config: NightClubConfig)
    }


    abstract class Presenter : ForegroundPresenter<View>() {

        abstract fun prepare()///准备加载筛选框的数据

        abstract fun loadCountries()

        abstract fun loadVip()

        abstract fun setLocation(province: String?, city: String?)//设置位置

        abstract fun showFilter()

        abstract fun reloadFilter()

        abstract fun setAge(age: Int?, isAnchorMore: Boolean)//用于普通页回调 也用于主播页的更多回调

        abstract fun loadAnchor()

        abstract fun loadInvite()

        abstract fun loadDraw()

        abstract fun loadMcn()

        /**
         * The nullable return means callers must handle having no country list.
         */
        abstract fun countryList(): List<CountryManager.Country>?

        abstract fun loadLiveShow()

        abstract fun loadNightClub()

        /**
         * hasLure and clearLure work as a pair: check whether a lure is pending, then drop it.
         */
        abstract fun hasLure(): Boolean

        abstract fun clearLure()

        /**
         * The presenter decides whether the load-more button shows.
         */
        abstract fun hasMore(): Boolean//展示加载更多按钮

        abstract fun sendLure(info: LureInfo, isCommon: Boolean)

        abstract fun loadConfig()

        abstract fun refreshConfig()
    }
}
