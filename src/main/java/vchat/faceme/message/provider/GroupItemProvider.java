/*
 * Renders group notification messages as one text line with clickable member names under view type
 * 31. convert binds the time label, then lets GroupInfoHelper build the notice text from the
 * ImGroupNtfMessageBean. Each member click goes to the adapter's onGroupMemberSelected.
 */
package vchat.faceme.message.provider;

import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;

import vchat.common.greendao.im.ImGroupNtfMessageBean;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.model.GroupChatMember;
import vchat.faceme.message.R;
import vchat.faceme.message.provider.base.BaseMessageItemProvider;
import vchat.faceme.message.utily.GroupInfoHelper;
import vchat.faceme.message.view.adapter.ConversationAdapter;

public class GroupItemProvider extends BaseMessageItemProvider {

    public GroupItemProvider(ConversationAdapter dataGet) {
        adapter = dataGet;
        setDataGetter(dataGet);
    }

    @Override
    public int layout() {
        return R.layout.message_item_message_detail_group;
    }

    @Override
    public void convert(BaseViewHolder helper, DisplayMessage item, int position) {
        TextView textView = helper.itemView.findViewById(R.id.view_groupInfo);
        bindTimeLabel(helper, item, position);

        ImGroupNtfMessageBean messageBean = (ImGroupNtfMessageBean) item.getContent();
        // LinkMovementMethod is needed so clickable spans in the built text receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        GroupInfoHelper.buildNoticeText(messageBean, textView, chatMemberBean -> {
            onMemberClick(chatMemberBean);
        });
    }

    private void onMemberClick(GroupChatMember chatMemberBean) {
        // Member clicks are dropped when no data getter is set.
        if (dataGetter != null) {
            dataGetter.onGroupMemberSelected(chatMemberBean);
        }
    }

    @Override
    public int viewType() {
        return 31;
    }
}
