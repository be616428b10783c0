/*
 * Shows a bottom dialog listing a room's coin ranking, either the full list or one target user's
 * list, and the viewer's own rank row. onViewCreated styles the views, wires the buttons and the
 * RecyclerView, then asks the presenter to fetch the list for the current room info. The presenter
 * answers through showCoinList or showNetError. showCoinList fills the adapter and switches the
 * empty view, footer and own rank row. Views are looked up through an id cache that lives with the
 * fragment's view, and the Adapter's companion bindUser fills both list rows and the own rank row.
 */
package vchat.faceme.message.room

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.innotech.deercommon.ui.EmptyView
import com.kevin.core.app.KlCore
import com.kevin.core.imageloader.FaceImageView
import com.kevin.core.utils.DensityUtil
import com.kevin.core.utils.LogUtil

import vchat.common.greendao.user.User
import vchat.common.manager.UserManager
import vchat.common.mvp.BottomFragmentDialog
import vchat.common.recycler.divider.DividerItemDecoration
import vchat.common.voice.CoinList
import vchat.common.voice.CoinListItem
import vchat.common.voice.manager.RoomManager
import vchat.common.widget.ErrorView
import vchat.common.widget.room.RoomCoinView
import vchat.faceme.message.R

/**
 * targetUserId stays null for the full ranking; the presenter reports all = true only in that
 * case, and that flag picks the footer threshold and the rank title.
 */
class CoinListDialog(val targetUserId: Long? = null) : BottomFragmentDialog<RoomCoinListContract.Presenter>(), RoomCoinListContract.View {

    private val adapter = Adapter()

    /**
     * The presenter gets the same targetUserId, so the fetched list and the own-row check below
     * refer to the same user.
     */
    override fun createPresenter(): RoomCoinListContract.Presenter = RoomCoinListPresenter(targetUserId)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.coin_list_dialog, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = context
        // Without a context the fragment is not attached, so the dialog closes instead of building
        // its views.
        if (ctx == null) {
            dismiss()
            return
        }
        // One typeface is loaded here for the title and the own-rank text; the Adapter loads its
        // own copy for row ranks.
        val typeface = Typeface.createFromAsset(ctx.assets, "Roboto-BlackItalic.ttf")
        findCachedView<TextView?>(R.id.title)?.apply {
            setTypeface(typeface)
        }
        findCachedView<AppCompatTextView?>(R.id.my_rank_text)?.apply {
            setTypeface(typeface)
        }
        findCachedView<ImageView?>(R.id.arrow)?.apply {
            setOnClickListener {
                dismiss()
            }
        }
        findCachedView<TextView?>(R.id.send)?.apply {
            setOnClickListener {
                // With no target user, the gift selector is opened with 0.
                RoomManager.getInstance().openGiftSelector(ctx, targetUserId ?: 0)
                dismiss()
            }
        }
        findCachedView<RecyclerView>(R.id.recycler_view).adapter = adapter
        findCachedView<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
        DividerItemDecoration(ctx, 1).apply {
            // 16 dp is converted to pixels for the divider's two margins.
            val margin = DensityUtil.dp2px(ctx, 16f)
            setMargins(margin, margin)
            ContextCompat.getDrawable(ctx, R.drawable.list_dialog_item_divider)?.let {
                setDrawable(it)
            }
        }.let {
            findCachedView<RecyclerView>(R.id.recycler_view).addItemDecoration(it)
        }
        // A tap passes the row's user to the host only when the host is a VoiceRoomActivity; the
        // dialog closes for any CoinListItem, whatever the host.
        adapter.setOnItemClickListener { adapter, view1, position ->
            (adapter.getItem(position) as? CoinListItem)?.let {
                (ctx as? VoiceRoomActivity)?.onAddFriend(it.user)
                dismiss()
            }
        }
        val info = RoomManager.getInstance().roomInfo
        // Without room info there is nothing to fetch, so the dialog closes after its listeners
        // are set.
        if (info == null) {
            dismiss()
            return
        }
        // Retry hides the error view and fetches again with the same room info captured here.
        findCachedView<ErrorView?>(R.id.bad_net_error_view)?.btn?.setOnClickListener {
            findCachedView<ErrorView?>(R.id.bad_net_error_view)?.visibility = View.GONE
            presenter.fetchList(info)
        }
        presenter.fetchList(info)
    }

    override fun showNetError() {
        LogUtil.d("jdoe", "")
        // Only the error overlay is shown; the list keeps whatever data it already had.
        findCachedView<ErrorView?>(R.id.bad_net_error_view)?.visibility = View.VISIBLE
    }

    override fun showCoinList(list: CoinList, all: Boolean) {
        LogUtil.d("jdoe", "${list.items.size}")
        // setNewData replaces the rows from any earlier call, so a retry does not append to old
        // data.
        adapter.setNewData(list.items)
        if (list.items.isNullOrEmpty()) {
            findCachedView<EmptyView>(R.id.empty).visibility = View.VISIBLE
        } else {
            findCachedView<EmptyView>(R.id.empty).visibility = View.GONE
        }
        // Footers are removed first so repeated calls never stack them; the full list gets a
        // footer only above 10 entries (total 12 adds one, total 10 does not), a target's list
        // only above 3.
        adapter.removeAllFooterView()
        if (all) {
            if (list.total > 10) {
                adapter.addFooterView(LayoutInflater.from(context).inflate(R.layout.coin_list_item_foot, null))
            }
            findCachedView<AppCompatTextView>(R.id.my_rank_text).apply {
                visibility = View.VISIBLE
            }
        } else {
            if (list.total > 3) {
                adapter.addFooterView(LayoutInflater.from(context).inflate(R.layout.coin_list_item_child_foot, null))
            }
            findCachedView<AppCompatTextView>(R.id.my_rank_text).apply {
                // INVISIBLE keeps the rank title's space in the layout while hiding it.
                visibility = View.INVISIBLE
            }
        }
        // The own entry is hidden when the list belongs to the current user
        val myItem = list.myItem
        // In the full list targetUserId is null, so the own row shows whenever myItem is present.
        if (myItem != null && targetUserId != UserManager.getInstance().getUser().userId) {
            findCachedView<LinearLayout>(R.id.my_rank).apply {
                visibility = View.VISIBLE
                // These ids are resolved from the fragment's root through the cache, not from the
                // my_rank layout alone.
                Adapter.bindUser(myItem.user, findCachedView(R.id.vip),
                        findCachedView(R.id.name), findCachedView(R.id.header),
                        findCachedView(R.id.age_sex),
                        findCachedView(R.id.sex_view),
                        findCachedView(R.id.age_view))
            }
        } else {
            findCachedView<LinearLayout>(R.id.my_rank).apply {
                visibility = View.GONE
            }
        }
    }

    /**
     * Created lazily on first lookup; it maps view ids to views of the current view hierarchy.
     */
    private var viewCache: HashMap<Int, View?>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    // Looks a view up under the fragment's root once and keeps it by id
    @Suppress("UNCHECKED_CAST")
    fun <VIEW : View?> findCachedView(id: Int): VIEW {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        // A null entry is treated as not cached, so an id that matched no view is searched again
        // on every call.
        var found = cache[id]
        if (found == null) {
            // With no fragment view, null is returned without caching anything.
            val root = view ?: return null as VIEW
            found = root.findViewById(id)
            cache[id] = found
        }
        return found as VIEW
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing after the view is destroyed keeps the next onViewCreated from reusing views of
        // the old hierarchy.
        clearViewCache()
    }

    /**
     * Binds each CoinListItem into coin_list_item; every branch sets visibility and resources
     * because row views are recycled.
     */
    class Adapter : BaseQuickAdapter<CoinListItem, BaseViewHolder>(R.layout.coin_list_item) {

        /**
         * The application context is used because the adapter is created as a field, before the
         * fragment has a context.
         */
        private val typeface = Typeface.createFromAsset(KlCore.getApplicationContext().assets, "Roboto-BlackItalic.ttf")

        override fun convert(helper: BaseViewHolder, item: CoinListItem) {

            val age_sex = helper.getView<View>(R.id.age_sex)
            val sexView = helper.getView<ImageView>(R.id.sex_view)
            val ageView = helper.getView<TextView>(R.id.age_view)
            val vip = helper.getView<View>(R.id.vip)
            val name = helper.getView<TextView>(R.id.name)
            val rank = helper.getView<TextView>(R.id.rank_text)
            val coin = helper.getView<TextView>(R.id.cost)
            rank.setTypeface(typeface)
            val coinIcon = helper.getView<AppCompatImageView>(R.id.rank_image)
            // Ranks 0 to 2 get their own header background; any other rank gets 0, which removes
            // the background left by a recycled row.
            val headerBg = when (item.rank) {
                0 -> R.drawable.coin_list_header_bg_1
                1 -> R.drawable.coin_list_header_bg_2
                2 -> R.drawable.coin_list_header_bg_3
                else -> 0
            }
            helper.getView<View>(R.id.header).setBackgroundResource(headerBg)
            // The top three show a rank image in place of the number.
            if (item.rank in 0..2) {
                coinIcon.visibility = View.VISIBLE
                rank.visibility = View.GONE
                coinIcon.setImageResource(when (item.rank) {
                    0 -> R.mipmap.ic_rank_1
                    1 -> R.mipmap.ic_rank_2
                    2 -> R.mipmap.ic_rank_3
                    else -> 0
                })
            } else {
                coinIcon.visibility = View.GONE
                rank.visibility = View.VISIBLE
                // Ranks are zero-based, so rank 5 is shown as "6".
                rank.setText("${item.rank + 1}")
            }
            coin.setText(RoomCoinView.formatCoin(item.coin))
            bindUser(item.user, vip, name, helper.getView<View>(R.id.head_img) as FaceImageView, age_sex, sexView, ageView)
        }

        companion object {
            /**
             * Shared by list rows and the dialog's own rank row, so both render a user the same
             * way.
             */
            fun bindUser(user: User, vip: View, name: TextView, header: FaceImageView, age_sex: View, sexView: ImageView, ageView: TextView) {
                name.setText(user.showRemarkName)
                header.loadImage(user.getThumbnailAvatar())
                // A positive vip value shows the vip mark and switches the name colour; otherwise
                // both are reset.
                if (user.getVip() > 0) {
                    vip.visibility = View.VISIBLE
                    name.setTextColor(0xFFFD4109.toInt())
                } else {
                    vip.visibility = View.GONE
                    name.setTextColor(0xFF212121.toInt())
                }
                val age = user.getAge()
                // The badge is hidden only when the age is null and sex is neither 1 nor 2; for
                // example, sex 1 with no age shows the male icon and hides the age text.
                if (age == null && user.getSex() != 1 && user.getSex() != 2) {
                    age_sex.visibility = View.GONE
                } else {
                    age_sex.visibility = View.VISIBLE
                    when (user.getSex()) {
                        1 -> {
                            sexView.visibility = View.VISIBLE
                            sexView.setImageResource(R.mipmap.contact_ic_male)
                            age_sex.setBackgroundResource(R.drawable.user_detal_sex_bg_male)
                        }
                        2 -> {
                            sexView.visibility = View.VISIBLE
                            sexView.setImageResource(R.mipmap.contact_ic_female)
                            age_sex.setBackgroundResource(R.drawable.user_detal_sex_bg_female)
                        }
                        else -> {
                            // For any other sex value the icon is hidden and a neutral background
                            // is used, so the badge can still carry just the age.
                            sexView.visibility = View.GONE
                            age_sex.setBackgroundResource(R.drawable.user_detal_sex_bg)
                        }
                    }
                    if (age != null) {
                        ageView.setText("${age}")
                        ageView.visibility = View.VISIBLE
                    } else {
                        ageView.visibility = View.GONE
                    }
                }
            }
        }
    }
}
