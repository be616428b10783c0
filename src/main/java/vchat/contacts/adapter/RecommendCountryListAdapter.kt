/*
 * Shows a list of OnlineUsers supplied through submitData, with an AsyncListDiffer working out
 * which rows changed so only those are rebound. Each row shows the name, the avatar, an online
 * badge and a rounded background. The background is the recommended video's first frame when one
 * exists, and the avatar otherwise. Tapping the background routes to the detail or
 * recommended-video page. Tapping the call icon does not navigate here; it only passes the user id
 * to an optional OnVideoCallListener set by the caller.
 */
package vchat.contacts.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.kevin.core.imageloader.FaceImageView
import com.kevin.core.utils.GsonUtil
import com.kevin.core.utils.LogUtil
import vchat.common.analytics.Analytics
import vchat.common.entity.OnlineUsers
import vchat.common.util.DisplayUtil
import vchat.contacts.R

class RecommendCountryListAdapter(mContext: Context) : RecyclerView.Adapter<RecommendCountryListAdapter.GridViewHolder>() {

    private val context: Context = mContext

    interface OnVideoCallListener {
        fun onVideoCall(userId: Long)
    }
    /**
     * The setter is private, so the listener is set only through setOnVideoCallListener; while it
     * is null, call-icon taps do nothing.
     */
    var videoCallListener: OnVideoCallListener? = null
        private set

    /**
     * The differ computes the diff off the main thread and then dispatches insert, remove, move
     * and change notifications to this adapter.
     */
    private val differ = AsyncListDiffer<Any>(this, object : DiffUtil.ItemCallback<Any>() {
        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
            // Users are matched by id, anything else by equality
            if (oldItem is OnlineUsers && newItem is OnlineUsers) {
                // Same id but unequal content makes the diff rebind the row in place instead of
                // removing and inserting it.
                return oldItem.userId == newItem.userId
            }
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
            return oldItem == newItem
        }
    })

    override fun onBindViewHolder(holder: GridViewHolder, position: Int) {
        // The list is typed Any, but every entry must be an OnlineUsers, because this cast throws
        // ClassCastException for anything else.
        holder.bind(differ.currentList[position] as OnlineUsers, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridViewHolder {
        val layoutLV = LayoutInflater.from(context)
            .inflate(R.layout.view_recommend_country_list_item, parent, false)
        return GridViewHolder(layoutLV)
    }

    fun submitData(data: List<Any>) {
        // AsyncListDiffer ignores a list that is the same instance as the current one, so a
        // mutated list must be submitted as a new list to refresh.
        differ.submitList(data)
    }

    fun setOnVideoCallListener(videoCallListener: OnVideoCallListener) {
        this.videoCallListener = videoCallListener
    }

    override fun getItemCount(): Int {
        // The count comes from the differ's current list, which changes only after a submitted
        // diff is applied.
        return differ.currentList.size
    }

    /**
     * Declared inner so bind can reach the adapter's context and videoCallListener.
     */
    inner class GridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.user_name)
        private val avatarView: FaceImageView = itemView.findViewById(R.id.avatar)
        private val spaceView:View = itemView.findViewById(R.id.space_view)
        private val recommendVideoFrame = itemView.findViewById<LinearLayout>(R.id.recommend_video_frame)
        private val recommendUserBg = itemView.findViewById<FaceImageView>(R.id.recommend_user_bg)
        private val callIconLayout = itemView.findViewById<FrameLayout>(R.id.call_icon_layout)
        private val onlineLayout = itemView.findViewById<LinearLayout>(R.id.user_online_layout)

        fun bind(item: OnlineUsers, position: Int) {
            // Only positions 0 and 1 show the spacer; the GONE branch is needed because holders
            // recycled from those positions would keep it visible.
            if(position == 0 || position == 1) {
                spaceView.visibility = View.VISIBLE
            } else{
                spaceView.visibility = View.GONE
            }
            nameView.text = item.nickname
            avatarView.setImage(item.avatar)
            // The 12 dp radius is converted to pixels on each bind, for example 36 px at density
            // 3.
            recommendUserBg.setCornerRadius(DisplayUtil.dip2px(context, 12f))
            // A first-frame image marks a user with a recommended video, so the video badge is
            // shown only then.
            if (!TextUtils.isEmpty(item.recommendVideoFirstFrame)) {
                recommendUserBg.setImage(item.recommendVideoFirstFrame)
                recommendVideoFrame.visibility = View.VISIBLE
                LogUtil.log("mark --->", "recommend video url ==" + item.recommendVideoFirstFrame)
            } else {
                recommendUserBg.setImage(item.avatar)
                // INVISIBLE keeps the badge's space, so rows with and without video keep the same
                // layout.
                recommendVideoFrame.visibility = View.INVISIBLE
            }
            onlineLayout.visibility = if(item.isOnline == 1) View.VISIBLE else View.GONE

            // The routing and event 902 follow the same rule as the avatar tap in
            // RecommendCountryAnchorAdapter.
            recommendUserBg.setOnClickListener {
                if (TextUtils.isEmpty(item.recommendVideo)) {
                    ARouter.getInstance().build("/contacts/detail").withLong("user_id", item.userId)
                        .navigation(context)
                } else {
                    ARouter.getInstance().build("/contacts/match/recommend_user_video")
                        .withString("online_user", GsonUtil.toJson(item))
                        .navigation()
                }
                Analytics.instance.trackClickWithParams(
                    "902",
                    hashMapOf(Pair("fuid", item.userId.toString()))
                )
            }
            callIconLayout.setOnClickListener {
                // Only userId is passed, so the listener must find any other data, such as ryId,
                // on its own.
                videoCallListener?.onVideoCall(item.userId)
            }
        }
    }

}
