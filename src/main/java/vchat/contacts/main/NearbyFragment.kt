package vchat.contacts.main

import vchat.common.analytics.Analytics
import vchat.common.greendao.user.User
import vchat.common.manager.LocalH5Provider
import vchat.common.widget.dialog.VipExpireDialog

/**
 * The home screen's "nearby" list: the users nearest to the user's location, which is asked for
 * (with the location permission) when the page is shown.
 */
class NearbyFragment : AbsChildFragment<MainChildContract.Presenter>() {

    override fun createPresenter(): MainChildContract.Presenter = NearbyPresenter()

    override fun getReportPage() = "118"

    override fun showVipExpireDialog() {
        VipExpireDialog(3).showDialog(fragmentManager)
    }

    override fun onUserItemClick(user: User) {
        super.onUserItemClick(user)
        // Reported after the base click handling, with the user id as text.
        Analytics.instance
            .trackClickWithParams("111", hashMapOf("page" to "nearby", "user" to user.userId.toString()))
    }

    override fun onUserChatClick(user: User) {
        super.onUserChatClick(user)
        // Same report as a row click, under its own event.
        Analytics.instance
            .trackClickWithParams("112", hashMapOf("page" to "nearby", "user" to user.userId.toString()))
    }

    override fun onHeaderClick(header: Boolean) {
        super.onHeaderClick(header)
        // The vip center is told the entry: from=9 for the header, from=10 otherwise.
        LocalH5Provider.getInstance()
            .openVipCenter(mContext, "Vip Center", "?from=" + if (header) 9 else 10)
    }

    override fun onGpsRetry() {
        // Asks for the location permission again and loads once it is granted.
        presenter?.onShow()
    }
}
