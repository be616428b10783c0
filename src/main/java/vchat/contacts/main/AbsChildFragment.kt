/*
 * Base fragment for one paged list page of the contacts home screen: the presenter drives it
 * through the MainChildContract.View methods, which switch between the refresh layout, the empty
 * view and the network and GPS error views. Pull-to-refresh and load-more gestures are wired in
 * onViewCreated back to presenter.refresh(true) and presenter.loadMore(). Rows come from a
 * multi-type adapter that picks one of five providers by item.type. User rows record each shown
 * user id, and the ids are flushed to analytics in batches when the page pauses or is hidden.
 * Subclasses supply the report page name and may hook the header, user and chat clicks.
 */
package vchat.contacts.main

import android.Manifest
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.MultipleItemRvAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.innotech.deercommon.ui.EmptyView
import com.kevin.core.imageloader.FaceImageView
import com.kevin.core.utils.DensityUtil
import com.kevin.core.utils.GsonUtil
import com.kevin.core.utils.LogUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import vchat.common.ad.AdapterViewContentView
import vchat.common.analytics.Analytics
import vchat.common.constant.Values
import vchat.common.entity.LureInfo
import vchat.common.entity.NewLiveUserInfo
import vchat.common.greendao.user.User
import vchat.common.helper.PermissionHelper
import vchat.common.mvp.ForegroundFragment
import vchat.common.widget.ErrorView
import vchat.common.widget.dialog.ToMatchDialog
import vchat.common.widget.shadowdrawable.ShadowDrawable
import vchat.contacts.R
import vchat.contacts.lure.LureDialog
import vchat.contacts.widget.UserItem

abstract class AbsChildFragment<P : MainChildContract.Presenter> : ForegroundFragment<P>(), MainChildContract.View {

    /**
     * Maps layout ids to views found under this fragment's root. It is created lazily by
     * findCachedView and emptied in onDestroyView, so views of a destroyed layout are not handed
     * out after the view is recreated.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Wall-clock millis of the last showLoading or finishRefresh. 0 means neither has run yet, and
     * onResume then skips its staleness check.
     */
    private var lastActiveTime: Long = 0

    open fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    // Looks up a view of the fragment's layout once and caches it by id
    @Suppress("UNCHECKED_CAST")
    open fun <V : View> findCachedView(id: Int): V? {
        if (null == viewCache) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        // A missing entry and a stored null look the same, so an id that is absent from the layout
        // is searched again on every call.
        if (null == view) {
            // Before the view exists or after it is destroyed there is no root, so null is
            // returned and nothing is cached.
            val root = this.view ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        // The cast is unchecked, so a V that does not match the real view class fails only where
        // the caller uses the result.
        return view as V?
    }

    /**
     * Keeps the last lure dialog shown, so a new one can replace it and dismissLureDialog can
     * close it.
     */
    private var lureDialog: LureDialog? = null

    private fun createAdapter(): Adapter {
        return Adapter(this)
    }

    /**
     * A set, so a user whose row is bound again while the batch is open is counted once. Clearing
     * it after each report lets the same user appear in a later batch.
     */
    private val reportedUserIds = HashSet<Long>()

    // Shown users are collected and reported in batches of 50
    private fun recordUser(user: User) {
        reportedUserIds.add(user.userId)
        // Binding the 50th distinct id sends all 50 and empties the set; rebinding an id already
        // in the set does not grow it.
        if (reportedUserIds.size >= 50) {
            reportUsers()
        }
    }

    protected fun reportUsers() {
        // 报告展示的用户
        if (reportedUserIds.size > 0) {
            // The ids go out as one JSON array under "users", tagged with the subclass's page name
            // and the action "report".
            Analytics.instance.trackEvent(getReportPage(), "report", mapOf("users" to GsonUtil.toJson(reportedUserIds)))
            reportedUserIds.clear()
        }
    }

    protected abstract fun getReportPage(): String

    override fun showEmpty() {
        findCachedView<EmptyView>(R.id.empty)!!.visibility = View.VISIBLE
    }

    /**
     * If the recycler has no adapter of this class, the new data is dropped without error.
     */
    override fun setItems(dataList: List<MainChildContract.Item>) {
        findCachedView<EmptyView>(R.id.empty)!!.visibility = View.GONE
        val adapter = findCachedView<RecyclerView>(R.id.recycler_view)!!.adapter as? Adapter
        adapter?.setNewData(dataList)
    }

    override fun showVipDialog() {
        ToMatchDialog().showDialog(fragmentManager)
    }

    override fun showLoading() {
        // The last autoRefresh argument, true, only plays the header animation, so the
        // OnRefreshListener does not call presenter.refresh again.
        lastActiveTime = System.currentTimeMillis()
        LogUtil.log("yaochengfresh", "")
        findCachedView<ErrorView>(R.id.bad_net_error_view)!!.visibility = View.GONE
        findCachedView<ErrorView>(R.id.gps_error_view)!!.visibility = View.GONE
        findCachedView<SmartRefreshLayout>(R.id.refreshlayout)!!.visibility = View.VISIBLE
        findCachedView<SmartRefreshLayout>(R.id.refreshlayout)?.autoRefresh(0, 400, 1f, true)
    }

    /**
     * Hides the list and the GPS error and shows the network error. The retry listener is set
     * again on every call and replaces the earlier one.
     */
    override fun showBadNetwork() {
        findCachedView<ErrorView>(R.id.gps_error_view)!!.visibility = View.GONE
        findCachedView<SmartRefreshLayout>(R.id.refreshlayout)!!.visibility = View.GONE
        findCachedView<ErrorView>(R.id.bad_net_error_view)!!.visibility = View.VISIBLE
        findCachedView<EmptyView>(R.id.empty)!!.visibility = View.GONE
        findCachedView<ErrorView>(R.id.bad_net_error_view)!!.btn.setOnClickListener { onBadNetRetry() }
    }

    /**
     * Mirrors showBadNetwork, with the GPS error view visible and onGpsRetry as the retry action.
     */
    override fun showGpsError() {
        findCachedView<ErrorView>(R.id.bad_net_error_view)!!.visibility = View.GONE
        findCachedView<SmartRefreshLayout>(R.id.refreshlayout)!!.visibility = View.GONE
        findCachedView<EmptyView>(R.id.empty)!!.visibility = View.GONE
        findCachedView<ErrorView>(R.id.gps_error_view)!!.visibility = View.VISIBLE
        findCachedView<ErrorView>(R.id.gps_error_view)!!.btn.setOnClickListener { onGpsRetry() }
    }

    /**
     * Closes whichever of header or footer is open. When noMore is true, load-more is turned off
     * so the footer stops calling presenter.loadMore().
     */
    override fun onLoadMoreFinished(noMore: Boolean) {
        LogUtil.log("yaochengfresh", noMore.toString())
        findCachedView<SmartRefreshLayout>(R.id.refreshlayout)?.closeHeaderOrFooter()
        findCachedView<SmartRefreshLayout>(R.id.refreshlayout)?.setEnableLoadMore(!noMore)
    }

    override fun finishRefresh() {
        lastActiveTime = System.currentTimeMillis()
        LogUtil.log("yaochengfresh", "")
        findCachedView<SmartRefreshLayout>(R.id.refreshlayout)!!.finishRefresh()
    }

    /**
     * Ends the header refresh at once, passes success as false to the layout, and lets noMore set
     * the footer's no-more-data state.
     */
    override fun onLoadFinished(noMore: Boolean) {
        LogUtil.log("yaochengfresh", noMore.toString())
        findCachedView<SmartRefreshLayout>(R.id.refreshlayout)?.finishRefresh(0, false, noMore)
    }

    override fun showLoadingMore() {
        // Shows the footer's loading state without asking for another page.
        findCachedView<SmartRefreshLayout>(R.id.refreshlayout)?.autoLoadMore(0, 0, 1f, true)
    }

    /**
     * Rebinds every row without new data, so each visible user row passes through recordUser
     * again.
     */
    override fun refreshList() {
        findCachedView<RecyclerView>(R.id.recycler_view)?.adapter?.notifyDataSetChanged()
    }

    /**
     * Passing false does not turn load-more back on; only onLoadMoreFinished or setRefreshPaused
     * does.
     */
    override fun showLock(locked: Boolean) {
        // A locked list shows only its first page, so paging stops until it is unlocked.
        if (locked) findCachedView<SmartRefreshLayout>(R.id.refreshlayout)?.setEnableLoadMore(false)
    }

    /**
     * Any earlier dialog is dismissed first, even when the new one is not shown. The new one is
     * shown only while resumed and visible; otherwise the info is dropped.
     */
    override fun showLureDialog(info: LureInfo) {
        lureDialog?.dismissAllowingStateLoss()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && userVisibleHint) {
            lureDialog = LureDialog(info).also {
                it.showDialog(childFragmentManager)
            }
        }
    }

    override fun dismissLureDialog() {
        lureDialog?.dismissAllowingStateLoss()
    }

    override fun getLayoutId() = R.layout.main_child_fragment

    override fun initView(view: View?) {
    }

    /**
     * The safe call skips onShow while there is no presenter. Becoming hidden flushes any pending
     * shown-user ids.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            presenter?.onShow()
        } else {
            reportUsers()
        }
    }


    /**
     * Flushes pending shown-user ids so they are not held while the page is in the background.
     */
    override fun onPause() {
        super.onPause()
        if (reportedUserIds.size > 0) {
            reportUsers()
        }
    }

    override fun onResume() {
        super.onResume()
        // Only the page the user sees takes up its work again.
        if (userVisibleHint) presenter?.onResume()
        // Reload when the list has not been refreshed for a long time
        if (lastActiveTime != 0L && System.currentTimeMillis() - lastActiveTime > 30 * 60 * 1000 * 60) {
            // 30 * 60 * 1000 * 60 is 108,000,000 ms, which is 30 hours. With lastActiveTime 31
            // hours ago the gap exceeds it and refresh(false) runs.
            presenter?.refresh(false)
        }
    }

    /**
     * Pausing disables both pull-to-refresh and load-more. Unpausing enables load-more even if an
     * earlier noMore had turned it off.
     */
    override fun setRefreshPaused(pause: Boolean) {
        LogUtil.log("yaocheng", pause.toString())
        findCachedView<SmartRefreshLayout>(R.id.refreshlayout)!!.setEnableLoadMore(!pause)
        findCachedView<SmartRefreshLayout>(R.id.refreshlayout)!!.setEnableRefresh(!pause)
    }

    /**
     * Receives true from a header row click and false from the footer's VIP button.
     */
    protected open fun onHeaderClick(header: Boolean) {
    }

    protected open fun onUserItemClick(user: User) {
    }

    protected open fun onUserChatClick(user: User) {}

    /**
     * Refreshes this page's presenter and, when nested in a MainContentFragment, asks the parent
     * to reload as well.
     */
    protected open fun onBadNetRetry() {
        presenter.refresh(false)

        (parentFragment as? MainContentFragment)?.refreshData()
    }

    protected open fun onGpsRetry() {

    }

    /**
     * A user's pull calls refresh(true), while retry and the stale-resume path call
     * refresh(false).
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findCachedView<SmartRefreshLayout>(R.id.refreshlayout)!!.setOnRefreshListener(OnRefreshListener {
            presenter.refresh(true)
            LogUtil.log("yaocheng", "")

        })

        findCachedView<SmartRefreshLayout>(R.id.refreshlayout)!!.setOnLoadMoreListener(OnLoadMoreListener {
            presenter.loadMore()
            LogUtil.log("yaocheng", "")
        })

        findCachedView<SmartRefreshLayout>(R.id.refreshlayout)!!.setEnableRefresh(true)

        LogUtil.log("yaocheng", "")
        // Each created view gets a new adapter that holds no data until setItems is called.
        val adapter = createAdapter()
        findCachedView<RecyclerView>(R.id.recycler_view)!!.adapter = adapter
        findCachedView<RecyclerView>(R.id.recycler_view)!!.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    }

    /**
     * Starts with null data. Rows are dispatched by item.type to the registered providers: 0
     * header, 1 footer, 2 user, 3 ad, 4 live users.
     */
    private class Adapter(absChildFragment: AbsChildFragment<*>)
        : MultipleItemRvAdapter<MainChildContract.Item, BaseViewHolder>(null) {
        private val fragment = absChildFragment

        init {
            // Runs registerItemProvider so the providers exist before any row is bound.
            finishInitialize()
        }

        /**
         * item.type must equal one provider's viewType(); for example, type 3 goes to AdProvider.
         */
        override fun getViewType(item: MainChildContract.Item): Int {
            return item.type
        }

        override fun registerItemProvider() {
            mProviderDelegate.registerProvider(Header(fragment))
            mProviderDelegate.registerProvider(Footer(fragment))
            mProviderDelegate.registerProvider(UserProvider(fragment))
            mProviderDelegate.registerProvider(AdProvider(fragment))
            mProviderDelegate.registerProvider(LiveUserProvider(fragment))
        }
    }

    /**
     * A static header layout with nothing to bind; a click only forwards onHeaderClick(true) to
     * the fragment.
     */
    private class Header(absChildFragment: AbsChildFragment<*>): BaseItemProvider<MainChildContract.Item, BaseViewHolder>() {

        private val fragment = absChildFragment

        override fun viewType(): Int {
            return 0
        }

        override fun convert(holder: BaseViewHolder?, item: MainChildContract.Item?, position: Int) {

        }

        override fun layout(): Int {
            return R.layout.contacts_home_item_header
        }

        override fun onClick(helper: BaseViewHolder?, item: MainChildContract.Item?, position: Int) {
            super.onClick(helper, item, position)
            fragment.onHeaderClick(true)
        }
    }

    private class AdProvider constructor(absChildFragment: AbsChildFragment<*>): BaseItemProvider<MainChildContract.Item, BaseViewHolder>() {

        override fun viewType(): Int {
            return 3
        }

        override fun layout(): Int {
            return R.layout.home_adapter_ad_item
        }

        override fun convert(holder: BaseViewHolder, data: MainChildContract.Item, position: Int) {
            val container = holder.getView<AdapterViewContentView>(R.id.container)
            val ad = data.ad
            val maker = data.adMaker
            // Binding is passed to the item's own ad maker along with the holder and container,
            // and happens only when both ad and maker are present.
            if ( ad != null && maker != null ) {
                maker.bindAdView(holder, ad, container)
            }
        }
    }

    private class UserProvider(absChildFragment: AbsChildFragment<*>) : BaseItemProvider<MainChildContract.Item, BaseViewHolder>() {

        val fragment = absChildFragment

        override fun viewType(): Int {
            return 2
        }

        override fun layout(): Int {
            return R.layout.contacts_home_item_user
        }

        /**
         * The subclass hook runs first, then the contact detail screen opens with the user's id.
         */
        override fun onClick(helper: BaseViewHolder?, item: MainChildContract.Item?, position: Int) {
            super.onClick(helper, item, position)
            val user = item?.userItem
            if (user != null) {
                fragment.onUserItemClick(user.user)

                ARouter.getInstance().build("/contacts/detail")
                        .withLong("user_id", user.user.userId)
                        .navigation()
            }
        }

        override fun convert(holder: BaseViewHolder?, item: MainChildContract.Item?, position: Int) {
            val user = item?.userItem
            if (holder != null && user != null) {
                // Recording on every bind counts a user as shown whenever their row scrolls into
                // view.
                fragment.recordUser(user.user)
                holder.getView<UserItem>(R.id.container_contact).setData(user.user, user.extra)

                // The chat button opens a private conversation whose targetId is the user's ryId.
                holder.getView<View>(R.id.btn).setOnClickListener {
                    fragment.onUserChatClick(user.user)
                    ARouter.getInstance().build("/message/conversation/detail")
                            .withString("targetId", user.user.ryId)
                            .withInt("type", Values.CONVERSATION_PRIVATE)
                            .navigation()
                }

            }
        }

    }

    private class Footer constructor(absChildFragment: AbsChildFragment<*>) : BaseItemProvider<MainChildContract.Item, BaseViewHolder>() {

        val fragment = absChildFragment

        override fun viewType(): Int {
            return 1
        }

        override fun layout(): Int = R.layout.contacts_home_item_footer

        override fun convert(holder: BaseViewHolder?, item: MainChildContract.Item?, position: Int) {
            // The VIP button gets its listener only when the footer item carries a userItem.
            if (holder != null && item?.userItem != null) {
                holder.getView<View>(R.id.btn_vip).setOnClickListener {
                    fragment.onHeaderClick(false)
                }
            }
        }
    }

    private class LiveUserProvider(absChildFragment: AbsChildFragment<*>) : BaseItemProvider<MainChildContract.Item, BaseViewHolder>() {

        val fragment = absChildFragment

        override fun viewType(): Int {
            return 4
        }

        override fun layout(): Int = R.layout.contacts_home_item_live_user

        override fun convert(holder: BaseViewHolder?, item: MainChildContract.Item?, position: Int) {
            val user = item?.liveUserInfo
            if (holder != null && user != null) {

                // Applies a shadow with two 12 dp sizes and zero offsets to the live card.
                ShadowDrawable.setShadow(holder.getView<View>(R.id.live_layout), DensityUtil.dpToPx(mContext, 12f),
                        Color.parseColor("#1A000000"), DensityUtil.dpToPx(mContext, 12f), 0, 0)

                val userList = user.list

                // The three face slots read indices 0 to 2, so they are filled only when the list
                // has at least three entries.
                if (userList != null && userList.size > 2) {

                    (holder.getView<AppCompatImageView>(R.id.face1_bg).background as AnimationDrawable).start()
                    (holder.getView<AppCompatImageView>(R.id.face2_bg).background as AnimationDrawable).start()
                    (holder.getView<AppCompatImageView>(R.id.face3_bg).background as AnimationDrawable).start()

                    // Each face view is reset, then loaded with the thumbnail of the entry in the
                    // same slot.
                    holder.getView<FaceImageView>(R.id.face_image_view1).let {
                        it.reset()
                        it.load(userList[0].thumbnailAvatar)
                    }

                    holder.getView<FaceImageView>(R.id.face_image_view2).let {
                        it.reset()
                        it.load(userList[1].thumbnailAvatar)
                    }

                    holder.getView<FaceImageView>(R.id.face_image_view3).let {
                        it.reset()
                        it.load(userList[2].thumbnailAvatar)
                    }
                }

                // Asks for the camera, microphone and storage permission groups. Only a grant logs
                // the click and opens the live list; a denial does nothing.
                holder.getView<View>(R.id.iv_right).setOnClickListener {
                    val helper = PermissionHelper(fragment.activity)
                    helper.setOnGrantedListener {
                        Analytics.instance.trackClick("711")
                        ARouter.getInstance().build("/video/live_show_list").navigation(mContext)
                    }
                    helper.setDeniedListener { _, _, _ ->
                    }
                    helper.request(
                            Manifest.permission_group.CAMERA,
                            Manifest.permission_group.MICROPHONE,
                            Manifest.permission_group.STORAGE)
                }

                // Each face passes its slot index so a click opens a chat with the user shown
                // there.
                holder.getView<View>(R.id.face_image_view1).setOnClickListener {
                    onUserFaceClick(0, user)
                }

                holder.getView<View>(R.id.face_image_view2).setOnClickListener {
                    onUserFaceClick(1, user)
                }

                holder.getView<View>(R.id.face_image_view3).setOnClickListener {
                    onUserFaceClick(2, user)
                }

            }
        }

        /**
         * Checks the list again at click time; with only 2 entries it returns before tracking, so
         * userList[position] is never read out of range.
         */
        fun onUserFaceClick(position: Int, user: NewLiveUserInfo) {
            val userList = user.list ?: return
            if (userList.size < 3) {
                return
            }
            Analytics.instance.trackClickWithParams(
                    "712",
                    hashMapOf("uid" to userList[position].userId.toString())
            )

            ARouter.getInstance().build("/message/conversation/detail")
                    .withString("targetId", userList[position].ryId)
                    .withInt("type", Values.CONVERSATION_PRIVATE)
                    .navigation(mContext)
        }
    }
}
