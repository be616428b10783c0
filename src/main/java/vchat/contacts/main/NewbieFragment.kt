/*
 * Shows the newbie user list through the shared child fragment base, with a NewbiePresenter behind
 * it. It feeds filter changes from the activity's filter LiveData into the presenter and reports
 * user and chat clicks with page "newbie". The header opens the VIP center. The presenter's dialog
 * refresh count is reset on destroy and after each user click. The other overrides call the base
 * first and then add log output.
 */
package vchat.contacts.main

import android.os.Bundle
import androidx.lifecycle.Observer
import com.kevin.core.utils.LogUtil
import vchat.common.analytics.Analytics
import vchat.common.greendao.user.User
import vchat.common.manager.LocalH5Provider
import vchat.common.widget.dialog.VipExpireDialog
import vchat.contacts.main.filter.Filter
import vchat.contacts.main.filter.filterLiveData

class NewbieFragment : AbsChildFragment<MainChildContract.Presenter>() {

    override fun showVipExpireDialog() {
        VipExpireDialog(3).showDialog(fragmentManager)
    }

    override fun getReportPage() = "117"

    /**
     * Every cast to NewbiePresenter below rests on this method returning that type.
     */
    override fun createPresenter(): MainChildContract.Presenter = NewbiePresenter()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        LogUtil.d("yaocheng1", "onSaveInstanceState ${outState}")
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        LogUtil.d("yaocheng1", "onViewStateRestored ${savedInstanceState}")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The reset runs after the base teardown and is skipped when there is no presenter.
        presenter?.let { (it as NewbiePresenter).resetDialogRefreshCount() }
    }

    override fun onUserItemClick(user: User) {
        super.onUserItemClick(user)
        Analytics.instance
            .trackClickWithParams("111", hashMapOf("page" to "newbie", "user" to user.userId.toString()))
        // A user click resets the presenter's count, the same reset that runs on destroy.
        presenter?.let { (it as NewbiePresenter).resetDialogRefreshCount() }
    }

    override fun onHeaderClick(header: Boolean) {
        super.onHeaderClick(header)
        LocalH5Provider.getInstance()
            .openVipCenter(mContext, "Vip Center", "?from=" + if (header) 7 else 8)
    }

    override fun onUserChatClick(user: User) {
        super.onUserChatClick(user)
        Analytics.instance
            .trackClickWithParams("112", hashMapOf("page" to "newbie", "user" to user.userId.toString()))
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The filter is observed only while an activity is attached; without one, this view never
        // passes filter changes to the presenter.
        activity?.run {
            // The fragment's view is the lifecycle owner, so filter changes reach the presenter only
            // while the view is active.
            filterLiveData().observe(this@NewbieFragment.viewLifecycleOwner, object : Observer<Filter> {
                override fun onChanged(t: Filter) {
                    // Each filter value, including the current one delivered when observing
                    // starts, goes straight to the presenter.
                    presenter.onFilterChanged(t)
                    LogUtil.d("yaocheng1", "change")
                }

            })
        }
        LogUtil.d("yaocheng1", "onViewCreated $activity")
    }

    override fun showLoading() {
        super.showLoading()
        LogUtil.d("yaocheng", "onload start")
    }

    override fun onLoadMoreFinished(noMore: Boolean) {
        super.onLoadMoreFinished(noMore)
        LogUtil.d("yaocheng", "onload more end $noMore")
    }

    override fun onLoadFinished(noMore: Boolean) {
        super.onLoadFinished(noMore)
        LogUtil.d("yaocheng", "onload end $noMore")
    }

    override fun showLoadingMore() {
        super.showLoadingMore()
        LogUtil.d("yaocheng", "onload more start")
    }
}
