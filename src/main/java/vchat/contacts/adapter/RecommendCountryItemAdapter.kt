/*
 * Renders one RecommendCountryAnchorView per country, filling its title, content text, rounded
 * flag and anchor users, and routes taps on its enter area. Three inputs are read by the same
 * position or key: countries, contentTexts at the same index, and anchorUsersMap looked up by the
 * country's id. The last card is widened so the row can fill containerWidth. canEnterCountryList,
 * fixed at construction, decides whether a tap opens the country list or the VIP center.
 */
package vchat.contacts.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.kevin.core.imageloader.FaceImageView
import com.kevin.core.utils.DensityUtil
import vchat.common.analytics.Analytics
import vchat.common.entity.OnlineUsers
import vchat.common.manager.CountryManager
import vchat.common.manager.LocalH5Provider
import vchat.common.util.DisplayUtil
import vchat.contacts.R
import vchat.contacts.widget.RecommendCountryAnchorView

/**
 * contentTexts must hold at least as many entries as countries, since bind indexes both with the
 * same position and a shorter list throws IndexOutOfBoundsException.
 */
class RecommendCountryItemAdapter(
    private var context: Context,
    private var countries: List<CountryManager.Country>,
    private var contentTexts: ArrayList<String>,
    private var anchorUsersMap: Map<Int, List<OnlineUsers>>,
    private var canEnterCountryList: Boolean,
    private var containerWidth: Int
) : RecyclerView.Adapter<RecommendCountryItemAdapter.MyViewHolder>() {

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val anchorView: RecommendCountryAnchorView = itemView.findViewById(R.id.anchorView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.anchorView.setAnchorTxt(countries[position].name)
        holder.anchorView.setContentTxt(contentTexts[position])
        // The enter area and flag are found inside the anchor view on every bind rather than
        // cached in the holder.
        val enterCountryLayout = holder.anchorView.findViewById<LinearLayout>(R.id.enter_country_layout)
        val flagView = holder.anchorView.findViewById<FaceImageView>(R.id.country_flag)
        flagView.apply {
            // The qualified adapter context is needed because inside apply a bare context would
            // resolve to the flag view's own context.
            setCornerRadius(DisplayUtil.dip2px(this@RecommendCountryItemAdapter.context, 6f))
            setImage(countries[position].flag)
        }
        holder.anchorView.setAnchorUsers(anchorUsersMap, countries[position].id)
        // Example: with containerWidth 1080 px at density 3, 294 dp is 882 px, so the last card
        // gets 198 px extra; a negative result is passed through unchanged.
        if (position == countries.size - 1) {
            holder.anchorView.setExtraWidth(containerWidth - DensityUtil.dp2px(context, 294f))
        } else {
            // Recycled holders may have been the last card before, so every other position must
            // clear the extra width.
            holder.anchorView.resetExtraWidth()
        }

        enterCountryLayout.setOnClickListener {
            if (canEnterCountryList) {
                ARouter.getInstance().build("/contacts/match/recommend_country_list")
                    .withString("country_name", countries[position].name)
                    .withInt("country_id", countries[position].id)
                    .navigation()
            } else {
                LocalH5Provider.getInstance().openVipCenter(context, "Vip Center", "?from=70")
            }
            // Event 903 is logged for both outcomes.
            Analytics.instance.trackClick("903")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val layoutLV = LayoutInflater.from(context)
            .inflate(R.layout.view_recommend_country_item, parent, false)
        return MyViewHolder(layoutLV)
    }

    override fun getItemCount(): Int {
        return countries.size
    }
}
