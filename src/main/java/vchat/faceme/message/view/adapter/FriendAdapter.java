package vchat.faceme.message.view.adapter;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.imageloader.FaceImageView;

import java.util.List;

import vchat.common.greendao.user.UserBase;
import vchat.common.im.bean.DisplayConversation;
import vchat.faceme.message.R;

/**
 * The horizontal strip of people to chat with under the conversation list: avatar and name, and
 * a close button (child click on R.id.close) that drops the entry.
 */
public class FriendAdapter extends BaseQuickAdapter<DisplayConversation, BaseViewHolder> {

    public FriendAdapter(@Nullable List<DisplayConversation> data) {
        super(R.layout.item_conversation_friend, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DisplayConversation item) {
        UserBase user = item.getConversationUser();
        FaceImageView avatar = helper.getView(R.id.friend_avatar);
        avatar.setPlaceholder(R.drawable.default_avatar);
        // An empty url is passed, never null, when the user or the avatar is missing.
        avatar.loadImage(user == null || user.getThumbnailAvatar() == null ? "" : user.getThumbnailAvatar());
        // Without user info the target id stands as the name.
        helper.setText(R.id.friend_name, user == null ? item.getTargetId() : user.getShowNickname());
        // Only registers the click; removing the entry is left to the child click listener set on
        // this adapter.
        helper.addOnClickListener(R.id.close);
    }
}
