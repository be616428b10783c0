/*
 * Shows one group chat as a row in a RecyclerView list, inflating its own item layout into the
 * given parent without attaching it. The constructor binds the views and hides the remark text.
 * Callers then use bindGroup to fill in the avatar and name, and setSelectIcon to show whether the
 * row is selected.
 */
package vchat.contacts.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import com.kevin.core.imageloader.FaceImageView

import vchat.common.model.GroupChatInfo
import vchat.common.util.AvatarGenerator
import vchat.contacts.R

class ViewHolderGroup(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.contacts_item_group_chat,
        parent,
        false
    )
) {

    @BindView(R.id.iv_select)
    lateinit var ivSelect: AppCompatImageView

    @BindView(R.id.iv_head)
    lateinit var ivHead: FaceImageView

    @BindView(R.id.tv_name)
    lateinit var tvName: TextView

    @BindView(R.id.tv_remark)
    lateinit var tvRemark: TextView

    @BindView(R.id.container_contact)
    lateinit var containerContact: ConstraintLayout

    init {
        // Binding must run before any lateinit view field is read, or the next line would throw
        // UninitializedPropertyAccessException.
        ButterKnife.bind(this, itemView)
        // The remark is hidden only here; bindGroup never shows it again, so it stays hidden when
        // the row is recycled.
        tvRemark.visibility = View.GONE
    }

    fun bindGroup(group: GroupChatInfo<*>) {
        val context = itemView.context

        AvatarGenerator.loadGroupAvatar(context, ivHead, group)
        tvName.text = group.name
    }

    /**
     * Nothing is stored here, so callers should set the icon on every bind; otherwise a recycled
     * row keeps the icon of its previous group.
     */
    fun setSelectIcon(select: Boolean) {
        if (select) {
            ivSelect.setImageResource(R.drawable.contact_icon_send_selected)
        } else {
            ivSelect.setImageResource(R.drawable.contact_icon_send_unselect)
        }
    }
}
