package vchat.faceme.message.view.adapter;

import android.view.View;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import vchat.common.model.GroupChatInfo;
import vchat.common.util.AvatarGenerator;
import vchat.faceme.message.R;

/**
 * The user's groups: the avatar made from the members' avatars, the name, the member count and
 * a mute mark for groups whose notices are silenced.
 */
public class GroupAdapter extends BaseQuickAdapter<GroupChatInfo, BaseViewHolder> {

    public GroupAdapter(@Nullable List<GroupChatInfo> data) {
        super(R.layout.item_group_chat, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, GroupChatInfo item) {
        AvatarGenerator.loadGroupAvatar(mContext, helper.getView(R.id.group_avatar), item);
        helper.setText(R.id.group_name, item.getDisplayName());
        // A null member list counts as zero members, so the count line is still filled.
        int members = item.getMembers() == null ? 0 : item.getMembers().size();
        helper.setText(R.id.group_member_count, mContext.getString(R.string.conversation_group_members, members));
        // Set both ways because rows are recycled; setting only VISIBLE would leave a mute mark on
        // a later unmuted group.
        helper.getView(R.id.group_mute).setVisibility(item.isMuted() ? View.VISIBLE : View.GONE);
    }
}
