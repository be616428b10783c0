/*
 * Shows each OnlineUsers entry as a card with name, age, rounded avatar and online badge, and
 * wires two taps on each card. Tapping the avatar opens either the user's detail page or the
 * recommended-video page, depending on whether recommendVideo is set. Tapping the call icon opens
 * a private conversation that starts a video call on its own. Both taps log a click event carrying
 * the user's id. The list is fixed when the adapter is built, and nothing here changes it.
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
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.kevin.core.imageloader.FaceImageView
import com.kevin.core.utils.DateUtil
import com.kevin.core.utils.GsonUtil
import vchat.common.analytics.Analytics
import vchat.common.constant.Values
import vchat.common.entity.OnlineUsers
import vchat.common.util.DisplayUtil
import vchat.contacts.R

class RecommendCountryAnchorAdapter(private val context: Context?, private val users: List<OnlineUsers>) :
    RecyclerView.Adapter<RecommendCountryAnchorAdapter.MyViewHolder>() {
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.anchor_name)
        val ageView: TextView = itemView.findViewById(R.id.anchor_age)
        val avatarView: FaceImageView = itemView.findViewById(R.id.recommend_user_avatar)
        val callIconLayout: FrameLayout = itemView.findViewById(R.id.call_icon_layout)
        val onlineLayout: LinearLayout = itemView.findViewById(R.id.user_online_layout)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.nameView.text = users[position].nickname
        // The age is prefixed with a comma and space so it reads as a continuation of the name
        // shown beside it.
        holder.ageView.text = ", ${DateUtil.getAge(users[position].birthday)}"
        holder.avatarView.apply {
            // context here is the avatar view's own context
            setCornerRadius(DisplayUtil.dip2px(context, 12f))
            setImage(users[position].avatar)
        }
        // Only the value 1 shows the badge; any other value hides it with GONE, so it takes no
        // space.
        holder.onlineLayout.visibility = if (users[position].isOnline == 1) View.VISIBLE else View.GONE

        // TextUtils.isEmpty treats both null and "" as no video, so such users fall back to the
        // detail page opened by user id; otherwise the whole user is serialized to JSON for the
        // video page.
        holder.avatarView.setOnClickListener {
            if (TextUtils.isEmpty(users[position].recommendVideo)) {
                ARouter.getInstance().build("/contacts/detail").withLong("user_id", users[position].userId)
                    .navigation(context)
            } else {
                ARouter.getInstance().build("/contacts/match/recommend_user_video")
                    .withString("online_user", GsonUtil.toJson(users[position]))
                    .navigation()
            }
            // Event 902 is logged after either branch, so both routes count as the same avatar
            // click.
            Analytics.instance.trackClickWithParams(
                "902",
                hashMapOf(Pair("fuid", users[position].userId.toString()))
            )
        }
        // The conversation is opened by ryId, not userId, with auto video call on and call_from
        // "2", and event 901 is logged with the userId.
        holder.callIconLayout.setOnClickListener {
            ARouter.getInstance().build("/message/conversation/detail")
                .withString("targetId", users[position].ryId)
                .withInt("type", Values.CONVERSATION_PRIVATE)
                .withBoolean("need_auto_callvideo", true)
                .withString("call_from", "2")
                .navigation(context)
            Analytics.instance.trackClickWithParams(
                "901",
                hashMapOf(Pair("fuid", users[position].userId.toString()))
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // gives the row its layout params.
        val layoutLV = LayoutInflater.from(context)
            .inflate(R.layout.view_recommend_country_anchor_item, parent, false)
        return MyViewHolder(layoutLV)
    }

    override fun getItemCount(): Int {
        return users.size
    }
}
