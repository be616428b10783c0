/*
 * Binds each RecommendGroup to a row. A missing group or member list falls back to an empty name,
 * a count of 0 and the bundled group icon. The join button is registered as a child click, so taps
 * on it reach the host through the adapter's item child click listener rather than the row click.
 */
package vchat.faceme.message.view.adapter;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.imageloader.FaceImageView;

import java.util.List;

import vchat.common.entity.response.RecommendGroup;
import vchat.common.model.GroupChatInfo;
import vchat.faceme.message.R;

/**
 * Recommended groups: picture, name and member count, and a button (child click on R.id.join)
 * that joins the group, or opens its chat when the user is already in it.
 */
public class RecommendGroupAdapter extends BaseQuickAdapter<RecommendGroup, BaseViewHolder> {

    public RecommendGroupAdapter(@Nullable List<RecommendGroup> data) {
        super(R.layout.item_recommend_group, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, RecommendGroup item) {
        GroupChatInfo<?> group = item.getGroupInfo();
        FaceImageView avatar = helper.getView(R.id.group_avatar);
        String picture = null;
        int members = 0;
        if (group != null && group.getMembers() != null) {
            members = group.getMembers().size();
            if (members > 0) {
                // The first member's avatar serves as the group picture. With an empty member list
                // or a blank avatar, the bundled icon is loaded instead.
                picture = group.getMembers().get(0).getAvatar();
            }
        }
        if (TextUtils.isEmpty(picture)) {
            avatar.loadRes(R.mipmap.group_detail_icon);
        } else {
            avatar.loadImage(picture);
        }
        helper.setText(R.id.group_name, group == null ? "" : group.getDisplayName());
        helper.setText(R.id.group_member_count, mContext.getString(R.string.conversation_group_members, members));
        // Only getIsIn() == 1 counts as already in the group; any other value shows the join
        // label.
        helper.setText(R.id.join, mContext.getString(item.getIsIn() == 1
                ? R.string.conversation_open_group : R.string.conversation_join_group));
        helper.addOnClickListener(R.id.join);
    }
}
