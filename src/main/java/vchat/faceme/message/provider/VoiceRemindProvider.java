/*
 * Renders a voice-message row in the conversation list that adds a tip line and an accept button
 * on top of the base voice item. Tapping accept posts a random auto-reply text over EventBus,
 * hides the button, and stores an extra of type 1 on the message both in memory and through
 * RongIMClient. On later binds that type 1 keeps the button hidden.
 */
package vchat.faceme.message.provider;

import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.utils.GsonUtil;

import io.rong.imlib.RongIMClient;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.analytics.Analytics;
import vchat.common.entity.ChatTag;
import vchat.common.event.ConversationMsgEvent;
import vchat.common.greendao.im.MessageExtra;
import vchat.common.greendao.im.base.BaseVoiceMessageBean;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.manager.ConfigManager;
import vchat.common.util.StringUtil;
import vchat.faceme.message.R;
import vchat.faceme.message.view.adapter.ConversationAdapter;

public class VoiceRemindProvider extends VoiceItemProvider {

    public VoiceRemindProvider(ConversationAdapter conversationAdapter) {
        super(conversationAdapter);
    }

    @Override
    public int viewType() {
        return 5;
    }

    @Override
    public int layout() {
        return R.layout.item_message_voice_remind;
    }

    /**
     * Yields "" for a null or empty extra. A malformed JSON string or a missing "tips" key makes
     * getString throw, and that also falls back to "".
     */
    private String parseTipsText(String extra) {
        if (TextUtils.isEmpty(extra)) {
            return "";
        }
        String tips = "";
        try {
            JSONObject object = new JSONObject(extra);
            tips = object.getString("tips");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tips;
    }

    @Override
    public void convert(BaseViewHolder helper, DisplayMessage item, int position) {
        super.convert(helper, item, position);
        BaseVoiceMessageBean voiceMessage = (BaseVoiceMessageBean) item.getContent();
        helper.setText(R.id.tv_content, parseTipsText(voiceMessage.extra));
        // Duration gets two single quotes appended, so a duration of 12 shows as 12''.
        helper.setText(R.id.tv_content_receive, voiceMessage.duration + "''");
        setAcceptVisible(helper, hasRemindExtra(item));
        helper.getView(R.id.tv_accept).setOnClickListener(view -> onAcceptClick(helper, item, view));
    }

    /**
     * The flag means hidden: true gives GONE and false gives VISIBLE.
     */
    private void setAcceptVisible(BaseViewHolder helper, boolean gone) {
        helper.getView(R.id.tv_accept).setVisibility(gone ? View.GONE : View.VISIBLE);
    }

    /**
     * A type-1 extra marks the message as already accepted.
     */
    private boolean hasRemindExtra(DisplayMessage item) {
        MessageExtra messageExtra = item.getMessageExtra();
        return messageExtra != null && messageExtra.getType() == 1;
    }

    /**
     * The extra is set on the item as well as saved remotely, so a rebind hides the button without
     * a reload. The null callback means the save result is not reported.
     */
    private void onAcceptClick(BaseViewHolder helper, DisplayMessage item, View view) {
        Analytics.getInstance().trackClick("311");
        postAutoReplyEvent();
        setAcceptVisible(helper, true);
        String json = "";
        MessageExtra extra = new MessageExtra(1, json);
        item.setMessageExtra(extra);
        String s = GsonUtil.toJson(extra);
        RongIMClient.getInstance().setMessageExtra(item.getMessageId(), s, null);
    }

    private void postAutoReplyEvent() {
        ConversationMsgEvent msgEvent = new ConversationMsgEvent();
        List<ChatTag> chatTagList = ConfigManager.getInstance().getConfig().chatTags;
        if (chatTagList != null) {
            for (int i = 0; i < chatTagList.size(); i++) {
                // Compares each tag id with the adapter's selected index. No match posts nothing,
                // and every matching tag posts one event.
                if (chatTagList.get(i).getId() == adapter.getSelectedIndex()) {
                    // Picks a random entry from that tag's auto-reply list as the message content.
                    int index = StringUtil.randomInt(chatTagList.get(i).getAuto_list().size());
                    msgEvent.setContent(chatTagList.get(i).getAuto_list().get(index));
                    EventBus.getDefault().post(msgEvent);
                }
            }
        }
    }
}
