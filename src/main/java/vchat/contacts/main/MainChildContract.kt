package vchat.contacts.main

import vchat.common.entity.LureInfo
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.contacts.main.filter.Filter

interface MainChildContract {
    interface View : ForegroundView {
        fun showLoading()//展示普通加载动画（适用于第一次加载）
        fun showLoadingMore()//展示翻页loading（适用于翻页加载）
        fun refreshList()//刷新列表全部内容
        fun showNetworkError()//展示网络错误
        fun updateItems(items: List<Item>)//更新列表
        fun showLureDialog(lureInfo: LureInfo)//显示插入广告
        fun onLoadFinished(noMore: Boolean)//加载完成（第一次）
        fun onLoadMoreFinished(noMore: Boolean)//加载完成（翻页）
        fun showError()//展示错误视图
        fun showVipExpireDialog()//显示vip过期弹窗
        fun showEmpty()
        fun hideEmpty()
        /**
         * Presenters pass false here to stop the refresh indicator after a list update.
         */
        fun setRefreshing(dragging: Boolean)
    }


    abstract class Presenter : ForegroundPresenter<View>() {
        abstract fun onFilterChanged(value: Filter)
        /**
         * more is true for paging, which skips the minimum loading time in blockUntil.
         */
        abstract fun refresh(more: Boolean)
        abstract fun loadMore()
        abstract fun onReset()
    }
}
