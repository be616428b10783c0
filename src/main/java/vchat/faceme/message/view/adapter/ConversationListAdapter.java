/*
 * Chooses how to fill a row by the conversation's class. The video date, visitors and lounge
 * entries each fill the shared item layout with a fixed icon, a fixed title and their own count.
 * Every other conversation goes through bindConversation, which picks the name and avatar by group
 * or user and prefers a saved draft over the latest message. preview and describe turn the message
 * content into one line, and bindUnread shows or hides the badge for every kind of row.
 */
package vchat.faceme.message.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.imageloader.FaceImageView;

import io.rong.imlib.model.MessageContent;

import java.util.List;

import vchat.common.constant.CommonConstants;
import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.greendao.im.ImCardInfoBean;
import vchat.common.greendao.im.ImGiftBean;
import vchat.common.greendao.im.ImImageBean;
import vchat.common.greendao.im.ImMatchLikeBean;
import vchat.common.greendao.im.ImRecallNtfMessageBean;
import vchat.common.greendao.im.ImTextBean;
import vchat.common.greendao.im.ImTipBean;
import vchat.common.greendao.im.ImVerificationNtfMessage;
import vchat.common.greendao.im.ImVideoBean;
import vchat.common.greendao.im.ImVideoMatchTipBean;
import vchat.common.greendao.im.base.BaseVoiceMessageBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.im.bean.LoungeConversation;
import vchat.common.im.bean.VideoDateConversation;
import vchat.common.im.bean.VisitorsConversation;
import vchat.common.model.GroupChatInfo;
import vchat.common.model.GroupChatMember;
import vchat.common.util.ChatDateUtils;
import vchat.faceme.message.R;

/**
 * Rows of the conversation list: the video date and visitors entries, the lounge entry, and one
 * row per private, system or group conversation with its picture, name, the latest message (or the
 * unsent draft), its time and the unread count.
 */
public class ConversationListAdapter extends BaseQuickAdapter<DisplayConversation, BaseViewHolder> {

    /**
     * Stores the context in the base adapter's mContext field, which every string lookup below
     * reads.
     */
    public ConversationListAdapter(Context context, List<DisplayConversation> data) {
        super(R.layout.item_conversation_list, data);
        this.mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, DisplayConversation item) {
        FaceImageView avatar = helper.getView(R.id.conversation_avatar);
        // The fixed entries are tested before the general case. Each one sets its own time cell to
        // empty, because rows are recycled and would otherwise keep an earlier row's text.
        if (item instanceof VideoDateConversation) {
            int matches = ((VideoDateConversation) item).getMatchTimes();
            avatar.loadRes(R.mipmap.ic_vip_video_match);
            helper.setText(R.id.conversation_name, mContext.getString(R.string.conversation_video_date));
            // With matches, the content reads as a count; with none, it shows a fixed prompt
            // string. The same match count drives the unread badge, so 3 matches show a badge of
            // 3.
            helper.setText(R.id.conversation_content, matches > 0
                    ? mContext.getString(R.string.conversation_video_date_count, matches)
                    : mContext.getString(R.string.check_video_date_history_and));
            helper.setText(R.id.conversation_time, "");
            bindUnread(helper, matches);
        } else if (item instanceof VisitorsConversation) {
            VisitorsConversation visitors = (VisitorsConversation) item;
            // Null counts default to 0, and both counts are cast to int for the string format and
            // the badge.
            long total = visitors.getTotalMsgCount() == null ? 0 : visitors.getTotalMsgCount();
            long unread = visitors.getUnReadMsgCount() == null ? 0 : visitors.getUnReadMsgCount();
            avatar.loadRes(R.mipmap.ic_see_visitors);
            helper.setText(R.id.conversation_name, mContext.getString(R.string.visitors_title));
            helper.setText(R.id.conversation_content, mContext.getString(R.string.conversation_visitors_count, (int) total));
            helper.setText(R.id.conversation_time, "");
            bindUnread(helper, (int) unread);
        } else if (item instanceof LoungeConversation) {
            avatar.loadRes(R.mipmap.contacts_detail_mis_profile);
            helper.setText(R.id.conversation_name, mContext.getString(R.string.lounge));
            helper.setText(R.id.conversation_content, "");
            helper.setText(R.id.conversation_time, "");
            // The lounge shows the conversation's own unread count and leaves the content and time
            // empty.
            bindUnread(helper, item.getUnreadMessageCount());
        } else {
            bindConversation(helper, avatar, item);
        }
    }

    private void bindConversation(BaseViewHolder helper, FaceImageView avatar, DisplayConversation item) {
        // Set on every bind, before either of the image loads below.
        avatar.setPlaceholder(R.drawable.default_avatar);
        if (item.getConversationType() == DisplayConversation.DisplayConversationType.GROUP) {
            GroupChatInfo<?> group = item.getGroup();
            // Without group info, the row falls back to the raw target id as its name.
            helper.setText(R.id.conversation_name, group == null ? item.getTargetId() : group.getDisplayName());
            String groupAvatar = null;
            // The group picture is the first member's avatar. Missing group info, no members or an
            // empty avatar give the fixed group icon instead.
            if (group != null && group.getMembers() != null && !group.getMembers().isEmpty()) {
                GroupChatMember first = group.getMembers().get(0);
                groupAvatar = first.getAvatar();
            }
            if (TextUtils.isEmpty(groupAvatar)) {
                avatar.loadRes(R.mipmap.group_detail_icon);
            } else {
                avatar.loadImage(groupAvatar);
            }
        } else {
            UserBase user = item.getConversationUser();
            helper.setText(R.id.conversation_name, user == null ? item.getTargetId() : user.getShowNickname());
            // A missing user or thumbnail loads an empty string rather than null.
            avatar.loadImage(user == null || user.getThumbnailAvatar() == null ? "" : user.getThumbnailAvatar());
        }
        // Drafts are looked up by target id in the shared map, and a null id skips the lookup. A
        // non-empty draft replaces the message preview and is formatted through the draft string.
        String draft = item.getTargetId() == null ? null : CommonConstants.draftMsgMap.get(item.getTargetId());
        if (!TextUtils.isEmpty(draft)) {
            helper.setText(R.id.conversation_content, mContext.getString(R.string.conversation_draft, draft));
        } else {
            helper.setText(R.id.conversation_content, preview(item));
        }
        // The time comes from the latest message when there is one, otherwise from the
        // conversation itself. A time of 0 or less leaves the cell empty.
        long time = item.getMessage() != null ? item.getMessage().getSentTime() : item.getSentTime();
        helper.setText(R.id.conversation_time, time > 0 ? ChatDateUtils.formatChatTime(time, mContext) : "");
        bindUnread(helper, item.getUnreadMessageCount());
    }

    /** The latest message in a few words; in a group its author's name comes first. */
    private String preview(DisplayConversation item) {
        // No message, or a message without content, gives an empty preview.
        DisplayMessage message = item.getMessage();
        if (message == null || message.getContent() == null) {
            return "";
        }
        String text = describe(message);
        // The author prefix applies only in groups, only with a known author and non-empty text,
        // and never to recall notices. For example, text "hi" from nickname N gives "N: hi".
        if (item.getConversationType() == DisplayConversation.DisplayConversationType.GROUP
                && item.getMessageUser() != null && !TextUtils.isEmpty(text)
                && !(message.getContent() instanceof ImRecallNtfMessageBean)) {
            return item.getMessageUser().getShowNickname() + ": " + text;
        }
        return text;
    }

    private String describe(DisplayMessage message) {
        MessageContent content = message.getContent();
        // Types that carry text return their own field, and only the tip branch turns a null field
        // into an empty string. Media, call and gift types map to fixed string resources.
        if (content instanceof ImTextBean) {
            return ((ImTextBean) content).content;
        } else if (content instanceof ImCallMessageBean) {
            // The video label is used only when the call started as video; any other call type
            // reads as a voice call.
            return mContext.getString(((ImCallMessageBean) content).start_call_type == ImCallMessageBean.CallType.CALL_VIDEO
                    ? R.string.video_call_message : R.string.voice_call_message);
        } else if (content instanceof BaseVoiceMessageBean) {
            return mContext.getString(R.string.voice_message);
        } else if (content instanceof ImImageBean) {
            return mContext.getString(R.string.image_message);
        } else if (content instanceof ImVideoBean) {
            return mContext.getString(R.string.video_message);
        } else if (content instanceof ImGiftBean) {
            return mContext.getString(R.string.gift_message);
        } else if (content instanceof ImRecallNtfMessageBean) {
            // The recall label depends on direction, with SEND picking the own-recall string.
            return mContext.getString(message.getMessageDirection() == DisplayMessage.DisplayMessageDirection.SEND
                    ? R.string.message_youself_recall_message : R.string.message_other_recall_message);
        } else if (content instanceof ImTipBean) {
            return ((ImTipBean) content).data == null ? "" : ((ImTipBean) content).data;
        } else if (content instanceof ImMatchLikeBean) {
            return ((ImMatchLikeBean) content).content;
        } else if (content instanceof ImVideoMatchTipBean) {
            return ((ImVideoMatchTipBean) content).data;
        } else if (content instanceof ImVerificationNtfMessage) {
            return ((ImVerificationNtfMessage) content).getContent();
        } else if (content instanceof ImCardInfoBean) {
            return ((ImCardInfoBean) content).title;
        }
        // Any other content type shows no preview text.
        return "";
    }

    private void bindUnread(BaseViewHolder helper, int count) {
        TextView unread = helper.getView(R.id.conversation_unread);
        // Zero or a negative count hides the badge. Above 99 the text is capped, so 150 shows
        // "99+" while 99 shows "99".
        if (count > 0) {
            unread.setVisibility(View.VISIBLE);
            unread.setText(count > 99 ? "99+" : String.valueOf(count));
        } else {
            unread.setVisibility(View.GONE);
        }
    }
}
