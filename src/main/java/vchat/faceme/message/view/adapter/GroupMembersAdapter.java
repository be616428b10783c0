/*
 * Binds MemberInfo cells and routes taps through ARouter. The click listener set in the
 * constructor looks up the tapped item, and onCellClicked builds a route from its type. groupId is
 * read only at tap time and stays 0 until setGroupId is called, so it must be set before an action
 * cell can be used. getItemCount caps the list while the preview is on, and setShowAllMembers
 * redraws the whole list to lift or restore the cap.
 */
package vchat.faceme.message.view.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.imageloader.FaceImageView;

import java.util.List;

import vchat.faceme.message.R;
import vchat.faceme.message.bean.MemberInfo;

/**
 * A group's member grid: a member cell (avatar and name) opens the member's profile; the action
 * cells MemberInfo(1) and MemberInfo(2) open the contact picker to add members to, or remove
 * members from, the group. Unless showAllMembers is set, at most two rows of five are shown.
 */
public class GroupMembersAdapter extends BaseQuickAdapter<MemberInfo, BaseViewHolder> {

    /**
     * Two rows of five. With 17 items, only positions 0 to 9 are bound while the preview is on.
     */
    private static final int PREVIEW_CELLS = 10;

    private long groupId;
    private boolean showAllMembers;

    public GroupMembersAdapter(@Nullable List<MemberInfo> data) {
        super(R.layout.item_group_member, data);
        // The item is looked up again at tap time; onCellClicked returns early when it is null.
        setOnItemClickListener((adapter, view, position) -> onCellClicked(getItem(position)));
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setShowAllMembers(boolean showAllMembers) {
        this.showAllMembers = showAllMembers;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // Items past the cap stay in the data but are never bound. For example, 17 items give a
        // count of 10, or 17 with showAllMembers.
        return showAllMembers ? count : Math.min(count, PREVIEW_CELLS);
    }

    @Override
    protected void convert(BaseViewHolder helper, MemberInfo item) {
        FaceImageView avatar = helper.getView(R.id.member_avatar);
        TextView action = helper.getView(R.id.member_action);
        // Member and action cells share one layout, so each bind sets both visibilities; a
        // recycled view would otherwise keep the other kind's state.
        if (item.type == MemberInfo.TYPE_MEMBER) {
            avatar.setVisibility(View.VISIBLE);
            action.setVisibility(View.GONE);
            avatar.asCircle();
            if (TextUtils.isEmpty(item.avatar)) {
                avatar.loadRes(R.drawable.default_avatar);
            } else {
                avatar.loadImage(item.avatar);
            }
            helper.setText(R.id.member_name, item.name == null ? "" : item.name);
        } else {
            avatar.setVisibility(View.GONE);
            action.setVisibility(View.VISIBLE);
            // Any type other than TYPE_ADD gets the minus sign, so every non-member, non-add cell
            // is drawn as the remove action.
            action.setText(item.type == MemberInfo.TYPE_ADD ? "+" : "\u2212");
            helper.setText(R.id.member_name, "");
        }
    }

    private void onCellClicked(MemberInfo item) {
        if (item == null) {
            return;
        }
        Postcard postcard;
        if (item.type == MemberInfo.TYPE_MEMBER) {
            postcard = ARouter.getInstance().build("/contacts/detail");
            postcard.withLong("user_id", item.userId);
        } else {
            postcard = ARouter.getInstance().build("/contacts/group/chat/option");
            // The option is 2 for a TYPE_ADD cell and 3 for any other action cell, following the
            // same test as the sign chosen in convert.
            postcard.withInt("group_chat_option", item.type == MemberInfo.TYPE_ADD ? 2 : 3);
            postcard.withLong("group_chat_groupid", groupId);
        }
        postcard.navigation();
    }
}
