/*
 * Shows voice rooms in a two-column grid with pull-to-refresh and load-more, and lets the user
 * create a room, return to the current one or leave it. The fragment and its presenter call each
 * other. The view calls refresh, loadMore, entryRoom, quitRoom, retry and backToRoom. The
 * presenter answers through setRoomList, the refresh and load-more callbacks, showContent,
 * showNetError, onShowTimeView and updateVoiceIcon. Views are looked up through getCachedView, a
 * lazy id-to-view map that is emptied in onDestroyView. The adapter picks one of two providers by
 * room type, and both share AbsRoomProvider's binding of count, badge, owner name and avatar.
 */
package vchat.common.voice.tab

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.MultipleItemRvAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.innotech.deercommon.utils.StatusBarUtil
import com.kevin.core.app.KlCore
import com.kevin.core.imageloader.FaceImageView
import com.kevin.core.utils.DensityUtil
import com.kevin.core.utils.LogUtil
import com.opensource.svgaplayer.SVGAVideoEntity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import vchat.common.R
import vchat.common.agora.VoiceTimeManager
import vchat.common.analytics.Analytics
import vchat.common.mvp.ForegroundFragment
import vchat.common.player.SvgaPlayPresenter
import vchat.common.player.SvgaPlayerContract
import vchat.common.voice.RoomInfo
import vchat.common.voice.categoryNames
import vchat.common.voice.join.JoinRoomActivity
import vchat.common.voice.manager.RoomManager
import vchat.common.widget.ErrorView
import vchat.common.widget.ToastUtils
import vchat.common.widget.dialog.TipsDialog

/**
 * Also implements the SVGA player view, so the SvgaPlayPresenter registered in
 * onCreateExtendPresenters can hand decoded animations back through showVideo.
 */
class VoiceTabFragment : ForegroundFragment<VoiceTabContract.Presenter>(), VoiceTabContract.View, SvgaPlayerContract.View {

    /**
     * Created with the fragment rather than the view, so the same adapter and its data are
     * attached again to each new RecyclerView in onViewCreated.
     */
    private val roomAdapter = Adapter()

    /**
     * Reads the application context, so the check does not need the fragment to be attached; both
     * permissions must be granted for it to return true.
     */
    private val permissionCheck: () -> Boolean = {
        val context = KlCore.getApplicationContext()
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Passes false, so a missing permission leads to a system request rather than a failure toast.
     */
    private fun checkPermissionAndCreate() {
        handleCreateRoom(false)
    }

    /**
     * Creates a room once the audio permissions are granted; [result] tells whether
     * this is the answer to an earlier permission request.
     */
    private fun handleCreateRoom(result: Boolean) {
        if (!permissionCheck()) {
            if (result) {
                ToastUtils.show(R.string.voice_create_room_permis_fail)
            } else {
                // Request code 0 is matched in onRequestPermissionsResult, which calls back with
                // result true, so a denial shows the toast once instead of asking again in a loop.
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS), 0)
            }
        } else {
            // When the fragment has no context, nothing happens.
            context?.let {
                val manager = RoomManager.getInstance()
                // A non-null roomInfo means the user is already in a room, so creating a new one
                // first needs confirmation.
                if (manager.roomInfo != null) {
                    // already in a room: ask before leaving it for a new one
                    TipsDialog.builder().apply {
                        setConfirmText(R.string.voice_room_switch_dialog_yes)
                        setCancelText(R.string.voice_room_switch_dialog_no)
                        setContent(R.string.voice_room_switch_dialog_tip)
                        setConfirmListener { _, _ ->
                            presenter.quitRoom(true)
                            false
                        }
                    }.build(context).show()
                } else {
                    JoinRoomActivity.start(it)
                }
            }
        }
    }

    /**
     * Plays the header animation at once over 400 ms and turns off both gestures; onRefreshResult
     * or onLoadMoreResult turns them back on.
     */
    override fun onRefreshFinished() {
        LogUtil.log("janedoefresh", "")
        (getCachedView(R.id.refreshlayout) as SmartRefreshLayout?)?.autoRefresh(0, 400, 1.0f, true)
        (getCachedView(R.id.refreshlayout) as SmartRefreshLayout?)?.setEnableLoadMore(false)
        (getCachedView(R.id.refreshlayout) as SmartRefreshLayout?)?.setEnableRefresh(false)
    }

    /**
     * Same as onRefreshFinished but with the footer animation.
     */
    override fun onLoadMoreFinished() {
        LogUtil.log("janedoefresh", "")
        (getCachedView(R.id.refreshlayout) as SmartRefreshLayout?)?.autoLoadMore(0, 400, 1.0f, true)
        (getCachedView(R.id.refreshlayout) as SmartRefreshLayout?)?.setEnableLoadMore(false)
        (getCachedView(R.id.refreshlayout) as SmartRefreshLayout?)?.setEnableRefresh(false)
    }

    override fun createPresenter(): VoiceTabContract.Presenter = VoiceTabPresenter()

    override fun getLayoutId() = R.layout.voice_tab_fragment

    override fun initView(view: View) {
    }

    /**
     * Load-more stays possible only while the server reports more data, and refresh is always
     * re-enabled.
     */
    override fun onLoadMoreResult(noMore: Boolean) {
        LogUtil.log("janedoefresh", noMore.toString())
        (getCachedView(R.id.refreshlayout) as SmartRefreshLayout?)?.closeHeaderOrFooter()
        (getCachedView(R.id.refreshlayout) as SmartRefreshLayout?)?.setEnableLoadMore(!noMore)
        (getCachedView(R.id.refreshlayout) as SmartRefreshLayout?)?.setEnableRefresh(true)
    }

    /**
     * Hides both the countdown view and the list, so only the error view with its retry button
     * remains.
     */
    override fun showNetError() {
        LogUtil.log("janedoe", "")
        getCachedView(R.id.bad_net_error_view)!!.visibility = View.VISIBLE
        getCachedView(R.id.voice_count_view)!!.visibility = View.GONE
        getCachedView(R.id.content)!!.visibility = View.GONE
    }

    /**
     * Only a true flag opens the join screen; false leaves the tab as it is.
     */
    override fun onRoomCreated(create: Boolean) {
        if (create) {
            context?.apply {
                JoinRoomActivity.start(this)
            }
        }
    }

    /**
     * Ends the refresh at once as a success and passes noMore, so the footer can show its
     * end-of-data state; for example noMore = true leaves load-more disabled.
     */
    override fun onRefreshResult(noMore: Boolean) {
        LogUtil.log("janedoefresh", noMore.toString())
        (getCachedView(R.id.refreshlayout) as SmartRefreshLayout?)?.finishRefresh(0, true, noMore)
        (getCachedView(R.id.refreshlayout) as SmartRefreshLayout?)?.setEnableRefresh(true)
        (getCachedView(R.id.refreshlayout) as SmartRefreshLayout?)?.setEnableLoadMore(!noMore)
    }

    /**
     * Replaces the whole list; an empty list shows the empty placeholder, whose button also starts
     * room creation.
     */
    override fun setRoomList(list: MutableList<VoiceTabContract.Item>) {
        LogUtil.log("janedoe", list.size.toString())
        roomAdapter.setNewData(list)
        if (list.isEmpty()) {
            getCachedView(R.id.empty_room)!!.visibility = View.VISIBLE
        } else {
            getCachedView(R.id.empty_room)!!.visibility = View.GONE
        }
    }

    /**
     * The entity comes from SvgaPlayPresenter after onShowTimeView asks it to load the default
     * animation.
     */
    override fun showVideo(videoItem: SVGAVideoEntity) {
        (getCachedView(R.id.voice_count_view) as VoiceCountView).playSvga(videoItem)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.log("janedoe", "[onActivityCreated]")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        LogUtil.log("janedoe", "[onAttach]")
    }

    /**
     * Must register before getExtendPresenter(SvgaPlayPresenter::class.java) is called in
     * onShowTimeView.
     */
    override fun onCreateExtendPresenters() {
        super.onCreateExtendPresenters()
        registerExtendPresenter(SvgaPlayPresenter())
    }

    /**
     * Also hides the countdown view, so the content and the countdown are never shown together.
     */
    override fun showContent() {
        LogUtil.log("janedoe", "")
        getCachedView(R.id.bad_net_error_view)!!.visibility = View.GONE
        getCachedView(R.id.voice_count_view)!!.visibility = View.GONE
        getCachedView(R.id.content)!!.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.log("janedoe", "[onDestroy]")
    }


    override fun updateTime(time: VoiceTimeManager.TimeObj) {
        (getCachedView(R.id.voice_count_view) as VoiceCountView).setData(time)
    }

    /**
     * Empties the cache so views from the destroyed hierarchy are not returned once a new view is
     * created.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        LogUtil.log("janedoe", "[onDestroyView]")
        clearViewCache()
    }

    override fun onDetach() {
        super.onDetach()
        LogUtil.log("janedoe", "[onDetach]")
    }

    /**
     * Any answer to request 0, whether granted or not, goes back through handleCreateRoom, which
     * checks the permissions again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 0) {
            handleCreateRoom(true)
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtil.log("janedoe", "")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        LogUtil.log("janedoe", "[onSaveInstanceState]")
    }

    /**
     * Runs on every start, so the presenter can update its state when the user returns to the tab.
     */
    override fun onStart() {
        super.onStart()
        LogUtil.log("janedoe", "")
        presenter.refreshState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Top padding equals the status bar height, and bottom padding is 56dp converted to
        // pixels.
        getCachedView(R.id.root_view)!!.setPadding(0, StatusBarUtil.getStatusBarHeight(context), 0, DensityUtil.dip2px(context, 56f))
        getCachedView(R.id.create_room)!!.setOnClickListener {
            checkPermissionAndCreate()
        }
        (getCachedView(R.id.bad_net_error_view) as ErrorView).btn.setOnClickListener {
            presenter.retry()
        }

        (getCachedView(R.id.voice_icon) as VoiceIcon).findViewById<View>(R.id.header).setOnClickListener {
            presenter.backToRoom()
        }
        (getCachedView(R.id.voice_icon) as VoiceIcon).findViewById<View>(R.id.close).setOnClickListener {
            TipsDialog.builder().apply {
                setConfirmText(R.string.voice_room_switch_dialog_yes)
                setCancelText(R.string.voice_room_switch_dialog_no)
                setContent(R.string.voice_room_switch_dialog_tip)
                setConfirmListener { _, _ ->
                    presenter.quitRoom(false)
                    false
                }
            }.build(context).show()
        }

        (getCachedView(R.id.empty_room) as ErrorView).btn.setOnClickListener {
            checkPermissionAndCreate()
        }

        (getCachedView(R.id.refreshlayout) as SmartRefreshLayout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                LogUtil.log("janedoe", "")
                presenter.loadMore()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                LogUtil.log("janedoe", "")
                presenter.refresh()
            }
        })

        // position indexes the adapter's current data, so the room opened is the one bound to the
        // tapped card.
        roomAdapter.setOnItemClickListener { _, _, position ->
            roomAdapter.data[position].apply {
                presenter.entryRoom(room)
            }
        }


        (getCachedView(R.id.recycler_view) as RecyclerView).adapter = roomAdapter
        (getCachedView(R.id.recycler_view) as RecyclerView).layoutManager = GridLayoutManager(context, 2)
        // Spacing in pixels, converted once per view creation: 9dp below each card, 1dp above it,
        // and 2dp or 6dp at its sides.
        val default = DensityUtil.dip2px(context, 9f)
        val top = DensityUtil.dip2px(context, 1f)
        val sp2 = DensityUtil.dip2px(context, 2f)
        val sp6 = DensityUtil.dip2px(context, 6f)
        (getCachedView(R.id.recycler_view) as RecyclerView).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // two columns: wider gap on the outer side of each card
                val position = parent.getChildAdapterPosition(view)
                // Even adapter positions are the left column and get 6dp outside and 2dp inside,
                // while odd positions are mirrored. For example position 3 gets left 2dp and right
                // 6dp. NO_POSITION (-1) gives -1 % 2 = -1, so it falls into the odd branch.
                if (position % 2 == 0) {
                    outRect.left = sp6
                    outRect.right = sp2
                } else {
                    outRect.left = sp2
                    outRect.right = sp6
                }
                outRect.top = top
                outRect.bottom = default
            }
        })

        // Loads the list again every time the view is created, not only the first time.
        presenter.refresh()
        LogUtil.log("janedoe", "[onViewCreated]")
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        LogUtil.log("janedoe", "[onViewStateRestored]")
    }

    /**
     * Only a change to visible notifies the presenter; becoming hidden is passed to the superclass
     * only.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            presenter?.onVisible()
        }
    }

    /**
     * The owner is assigned only when showing, so a hidden icon keeps the last user it was given.
     */
    override fun updateVoiceIcon(show: Boolean, info: RoomInfo?) {
        LogUtil.log("janedoe", show.toString())
        getCachedView(R.id.voice_icon)!!.visibility = if (show) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (show) {
            (getCachedView(R.id.voice_icon) as VoiceIcon).user = info?.owner
        }
    }

    /**
     * Analytics and the animation load run only when the countdown view was not already visible,
     * so repeated time updates do not reload it. The click listener is replaced on each call so it
     * always uses the latest time.
     */
    override fun onShowTimeView(time: VoiceTimeManager.TimeObj) {
        LogUtil.log("janedoe", "")
        getCachedView(R.id.bad_net_error_view)!!.visibility = View.GONE
        getCachedView(R.id.voice_count_view)!!.apply {
            if (visibility != View.VISIBLE) {
                Analytics.instance.trackShow("show_to_game")
                getExtendPresenter(SvgaPlayPresenter::class.java).loadSvgaDefault(time.cartoonFileUrl)
            }
            findViewById<View>(R.id.svga_view).setOnClickListener { clicked ->
                time.jumpToGame(clicked.context)
            }
            visibility = View.VISIBLE
        }
        getCachedView(R.id.content)!!.visibility = View.GONE
        (getCachedView(R.id.voice_count_view) as VoiceCountView).setData(time)
    }

    /**
     * Created on first lookup and emptied, but not dropped, when the view is destroyed.
     */
    private var viewCache: HashMap<Int, View?>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Returns null while the fragment has no view. An id that is not found is stored as null and
     * looked up again on the next call.
     */
    fun getCachedView(resId: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also {
            viewCache = it
        }
        var cachedView = cache[resId]
        if (cachedView == null) {
            val root = view ?: return null
            cachedView = root.findViewById(resId)
            cache[resId] = cachedView
        }
        return cachedView
    }

    /**
     * Binds user rooms, view type 0, on top of the shared base binding.
     */
    private class UserProvider : AbsRoomProvider() {

        override fun convert(helper: BaseViewHolder, item: VoiceTabContract.Item, position: Int) {
            super.convert(helper, item, position)
            // An empty tag icon switches the card to category text; a category missing from
            // categoryNames() shows an empty string.
            val h = item.room.tagIcon
            val tagView = helper.getView<FaceImageView>(R.id.tag)
            val desView = helper.getView<TextView>(R.id.des)
            if (h.isEmpty()) {
                // no tag image: show the category text instead
                tagView.visibility = View.INVISIBLE
                desView.visibility = View.VISIBLE
                val res = categoryNames()[item.room.category]
                helper.setText(R.id.des, res?.let { KlCore.getApplicationContext().getString(it) } ?: "")
            } else {
                tagView.loadImage(h)
                tagView.visibility = View.VISIBLE
                desView.visibility = View.INVISIBLE
            }
            // The overlay drawable comes from the base class's per-color cache.
            helper.getView<ImageView>(R.id.fg).setImageDrawable(getBackground(item.color))
            helper.setText(R.id.room_title, item.room.title)
        }

        override fun layout(): Int = R.layout.room_voice_item

        override fun viewType() = 0


    }

    /**
     * Shared binding for both card types: online count, ad or heart badge, owner name and avatar,
     * plus a cache of background drawables.
     */
    private abstract class AbsRoomProvider : BaseItemProvider<VoiceTabContract.Item, BaseViewHolder>() {
        // rounds the top corners only
        private fun createDrawable() = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The radii are x,y pairs for top-left, top-right, bottom-right and bottom-left, so
            // only the first two corners are rounded.
            cornerRadii = floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0f, 0f, 0f, 0f)
        }


        override fun convert(helper: BaseViewHolder, item: VoiceTabContract.Item, position: Int) {
            helper.apply {
                // Counts above 999 are capped, so 1000 shows "999+" while 999 shows "999".
                setText(R.id.count, item.room.onlineNum.let { if (it > 999) "999+" else it.toString() })

                // The ad badge takes priority over the heart badge; with neither flag set, the
                // badge is hidden.
                if (item.room.isAd) {
                    setVisible(R.id.game, true)
                    setImageResource(R.id.game, R.mipmap.room_list_ad_icon)
                } else {
                    if (item.room.isHeart) {
                        setVisible(R.id.game, true)
                        setImageResource(R.id.game, R.mipmap.room_list_heart_icon)
                    } else {
                        setVisible(R.id.game, false)
                    }
                }
                setText(R.id.name, item.room.owner.getShowRemarkName())

                getView<FaceImageView>(R.id.header).loadImage(item.room.owner.getThumbnailAvatar())
            }
        }

        /** Returns a cached background drawable for the given color. */
        protected fun getBackground(bg: Int): Drawable = cache[bg] ?: createDrawable().also {
            it.setColor(bg)
            cache[bg] = it
        }


        /**
         * Kept per provider instance and keyed by color; it grows with each distinct color and is
         * never cleared.
         */
        private val cache = HashMap<Int, GradientDrawable>()

        companion object {
            // Computed once when the class first loads, from the application context.
            private val cornerRadius = DensityUtil.dip2px(KlCore.getApplicationContext(), 6f).toFloat()
        }
    }

    /**
     * Binds official rooms, view type 1, and adds a large owner preview image.
     */
    private class OfficialProvider : AbsRoomProvider() {

        override fun convert(helper: BaseViewHolder, item: VoiceTabContract.Item, position: Int) {
            super.convert(helper, item, position)
            val preview = helper.getView<FaceImageView>(R.id.preview)
            // Rounds the preview's top corners by the same 6dp as the background drawable.
            preview.setRoundCorners(avatarPadding, avatarPadding, 0, 0)
            preview.loadImage(item.room.owner.getThumbnailAvatar())
        }

        override fun layout(): Int = R.layout.room_voice_official_item

        override fun viewType() = 1

        companion object {
            private val avatarPadding = DensityUtil.dip2px(KlCore.getApplicationContext(), 6f)
        }
    }

    /**
     * Starts with no data; finishInitialize registers the providers before any binding.
     */
    private class Adapter : MultipleItemRvAdapter<VoiceTabContract.Item, BaseViewHolder>(null) {
        init {
            finishInitialize()
        }

        override fun registerItemProvider() {
            mProviderDelegate.run {
                registerProvider(OfficialProvider())
                registerProvider(UserProvider())
            }
        }

        /**
         * The room's roomType picks the provider: 0 for UserProvider and 1 for OfficialProvider.
         */
        override fun getViewType(item: VoiceTabContract.Item): Int = item.room.roomType
    }
}
