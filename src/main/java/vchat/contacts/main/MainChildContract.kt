package vchat.contacts.main

import vchat.common.ad.IAd
import vchat.common.ad.NativeAdMaker
import vchat.common.entity.LureInfo
import vchat.common.entity.NewLiveUserInfo
import vchat.common.greendao.user.User
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.contacts.main.filter.Filter

interface MainChildContract {
    interface View : ForegroundView {
        fun showLoading()//展示普通加载动画（适用于第一次加载）
        fun showLoadingMore()//展示翻页loading（适用于翻页加载）
        fun refreshList()//刷新列表全部内容
        fun showBadNetwork()//展示网络错误
        fun showGpsError()//展示定位错误
        fun setItems(dataList: List<Item>)//更新列表
        fun showLureDialog(info: LureInfo)//显示插入广告
        fun dismissLureDialog()
        fun onLoadFinished(noMore: Boolean)//加载完成（第一次）
        fun onLoadMoreFinished(noMore: Boolean)//加载完成（翻页）
        fun showVipExpireDialog()//显示vip过期弹窗
        fun showVipDialog()//显示匹配引导弹窗
        fun showEmpty()
        /**
         * locked is true while the list shows only its first page to a user who has not unlocked it.
         */
        fun showLock(locked: Boolean)
        fun setRefreshPaused(pause: Boolean)
        /**
         * Presenters call this to stop the refresh indicator after a list update.
         */
        fun finishRefresh()
    }

    /**
     * One row of a home list: type 0 header, 1 footer, 2 user, 3 ad, 4 live users.
     */
    data class Item(
        val type: Int,
        val userItem: UserData?,
        val ad: IAd? = null,
        val adMaker: NativeAdMaker? = null,
        val liveUserInfo: NewLiveUserInfo? = null
    )

    /**
     * A user row: the user and the line shown under the name (distance for nearby, null for newbie).
     */
    data class UserData(val user: User, val extra: String?)


    abstract class Presenter : ForegroundPresenter<View>() {
        abstract fun onFilterChanged(value: Filter)
        /**
         * user is true for a refresh the user asked for (pull to refresh).
         */
        abstract fun refresh(user: Boolean)
        abstract fun loadMore()
        abstract fun onShow()//页面对用户可见
        open fun onResume() {}
    }
}
