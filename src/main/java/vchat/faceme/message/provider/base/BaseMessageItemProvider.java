/*
 * Binds the parts shared by every chat message row in a multi-type list and handles the long-press
 * actions recall, forward and delete. convert does nothing here, so subclasses bind their own rows
 * and call these helpers for the avatar, the group sender name and owner tag, the time label, the
 * failed-send mark, the read mark and padding. The helpers read neighbouring rows from the
 * adapter's mData list, and the delete and recall paths change that list and then notify the
 * adapter held in the adapter field. The host screen supplies chat type, group info and the
 * current user through IDataGet, and takes resend requests back through it. The grouping
 * predicates decide where a row sits in a run of messages from one sender sent within five minutes
 * of each other.
 */
package vchat.faceme.message.provider.base;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.provider.BaseItemProvider;
import com.kevin.core.app.KlCore;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.DensityUtil;
import com.kevin.core.utils.LogUtil;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

import vchat.common.constant.Values;
import vchat.common.entity.TransmitResourceBean;
import vchat.common.event.ConverMessageEvent;
import vchat.common.event.DeleteMsgEvent;
import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.greendao.im.ImCardInfoBean;
import vchat.common.greendao.im.ImImageBean;
import vchat.common.greendao.im.ImRecallNtfMessageBean;
import vchat.common.greendao.im.ImTextBean;
import vchat.common.greendao.im.ImTipBean;
import vchat.common.greendao.im.ImVideoBean;
import vchat.common.greendao.im.ImVoiceBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.manager.UserManager;
import vchat.common.model.GroupChatInfo;
import vchat.common.model.GroupChatMember;
import vchat.common.provider.ProviderFactory;
import vchat.common.util.ChatDateUtils;
import vchat.common.util.ImageLoaderUtil;
import vchat.common.widget.UserAvatarView;
import vchat.common.widget.dialog.FaceCommonDialog;
import vchat.faceme.message.R;
import vchat.faceme.message.view.adapter.ConversationAdapter;
import vchat.faceme.message.widget.ConversationActionPopupWindow;

public abstract class BaseMessageItemProvider extends BaseItemProvider<DisplayMessage, BaseViewHolder> {

    // 撤回
    public static String cancelText = KlCore.getContext().getString(R.string.message_cancel);
    // 转发
    public static String transmitText = KlCore.getContext().getString(R.string.message_transmit);
    // 删除
    public static String deleteText = KlCore.getContext().getString(R.string.message_delete);
    // 复制
    public static String copyText = KlCore.getContext().getString(R.string.message_copy);
    // 保存到本地
    public static String saveToLocalText = KlCore.getContext().getString(R.string.message_save_to_local);
    // 听筒模式
    public static String earPhoneText = KlCore.getContext().getString(R.string.message_ear_phone);
    /**
     * Label for silent playback. performAction has no branch for it, so subclasses must handle
     * this title themselves.
     */
    public static String playSilentText = KlCore.getContext().getString(R.string.message_play_silent);
    // 收藏
    public static String gifCollectText = KlCore.getContext().getString(R.string.message_gif_collect);


    /**
     * The recall and delete paths call this without a null check, so it must be set before a
     * recall succeeds or a delete is confirmed.
     */
    public ConversationAdapter adapter;

    public ConversationActionPopupWindow popupWindow;

    public ArrayList<String> selectedIds = new ArrayList<>();

    /**
     * Host callback, null until setDataGetter is called. Every use here checks for null, so
     * without a host group names stay hidden, resend taps are ignored and no delete event is
     * posted.
     */
    protected IDataGet dataGetter = null;

    /**
     * The host screen's side of the contract: it answers questions about the open chat and
     * receives requests that this provider cannot handle itself.
     */
    public interface IDataGet {

        void onDataChanged();

        void onDataRefresh();

        GroupChatInfo<?> getGroupChatInfo();

        UserBase getCurrentUser();

        /**
         * Compared with Values.CONVERSATION_TYPE_GROUP to decide whether sender names are shown.
         */
        int getChatType();

        /**
         * An empty or null result stops the delete event from being posted.
         */
        String getDeleteTargetId();

        void onMessageResend(DisplayMessage message);

        void onCallRequested(UserBase friend, ImCallMessageBean.CallType callType);

        void onCardInfoClick(ImCardInfoBean cardInfoBean);

        void onGroupMemberSelected(GroupChatMember member);

    }

    public void setDataGetter(IDataGet dataGetter) {
        this.dataGetter = dataGetter;
    }

    @Override
    public void convert(BaseViewHolder helper, DisplayMessage data, int position) {

    }

    /**
     * Returns before touching any view when getSenderInfo gives null, so a reused row then keeps
     * its old visibility. Otherwise it hides the sent-side name and avatar first. A received row
     * then shows the peer's avatar, which opens their contact page on click, together with the
     * group name. A sent row hides the received-side views instead.
     */
    public void bindSenderAvatar(BaseViewHolder helper, DisplayMessage data, int position) {
        UserBase user = getSenderInfo(data);
        if (user == null) {
            return;
        }
        if (helper.getView(R.id.text_send_name) != null) {
            helper.getView(R.id.text_send_name).setVisibility(View.GONE);
        }
        if (helper.getView(R.id.iv_avatar_send) != null) {
            helper.getView(R.id.iv_avatar_send).setVisibility(View.GONE);
        }
        //是否为接收消息
        if (isReceivedMessage(data)) {
            //显示用户头像
            if (position > 0) {
                DisplayMessage previousMessage = mData.get(position - 1);
            }
            int next = mData.size() > position + 1 ? position + 1 : 0;
            if (next > 0) {
                DisplayMessage nextMessage = mData.get(next);
            }
            // BaseViewHolder.setVisible switches between VISIBLE and INVISIBLE, so the received
            // avatar keeps its space on sent rows.
            helper.setVisible(R.id.iv_avatar_receive, true);
            bindReceiveName(helper, data, true);
            UserAvatarView view = helper.getView(R.id.iv_avatar_receive);
            view.setOnClickListener(v -> onAvatarClick(user, data, v));
            view.setUser(user);
            view.setDecorationSize(15, 15);

        } else {

            bindReceiveName(helper, data, false);
            //隐藏
            helper.setVisible(R.id.iv_avatar_receive, false);
            //发送用户头像
            if (helper.getView(R.id.iv_avatar_send) != null) {
                // Loads the logged-in user's avatar, not the message's user info, with the default
                // avatar as placeholder. Visibility is not changed here, so the view keeps what
                // was set above.
                ImageLoaderUtil.getInstance()
                        .loadImage(UserManager.getInstance().getUser().avatar,
                                (FaceImageView) helper.getView(R.id.iv_avatar_send),
                                ContextCompat.getDrawable(mContext, R.drawable.default_avatar));
            }
        }
    }

    /**
     * Shows the sender name and owner tag only in group chats and only when show is true. In every
     * other case both views are hidden. In BaseViewHolder.setGone a true flag makes the view
     * visible and false sets it GONE.
     */
    public void bindReceiveName(BaseViewHolder helper, DisplayMessage data, boolean show) {
        if (dataGetter != null && dataGetter.getChatType() == Values.CONVERSATION_TYPE_GROUP) {
            if (show) {
                //群聊且展示
                if (dataGetter.getGroupChatInfo() == null) {
                    // Without group info the owner tag stays hidden, because the owner cannot be
                    // known.
                    helper.setGone(R.id.text_receive_owner, false);
                } else {
                    // For example, an owner id of 42 and a message user id of 42 show the owner
                    // tag beside the name.
                    if (dataGetter.getGroupChatInfo().getOwnerId() == data.getUserInfo().getUserId()) {
                        helper.setGone(R.id.text_receive_owner, true);
                    } else {
                        helper.setGone(R.id.text_receive_owner, false);
                    }
                }
                helper.setText(R.id.text_receive_name, data.getUserInfo().getShowRemarkName());
                helper.setGone(R.id.text_receive_name, true);

            } else {
                //隐藏
                if (helper.getView(R.id.text_receive_name) != null) {
                    helper.setGone(R.id.text_receive_name, false);
                }
                if (helper.getView(R.id.text_receive_owner) != null) {
                    helper.setGone(R.id.text_receive_owner, false);
                }

            }

        } else {
            //不展示用户名
            if (helper.getView(R.id.text_receive_name) != null) {
                helper.setGone(R.id.text_receive_name, false);
            }
            if (helper.getView(R.id.text_receive_owner) != null) {
                helper.setGone(R.id.text_receive_owner, false);
            }

        }
    }

    /**
     * Adds 8dp above and below each row, with no side padding. The method is protected so
     * subclasses can vary it by row.
     */
    protected void setItemPadding(BaseViewHolder helper, DisplayMessage data, int position) {
        helper.itemView
                .setPadding(0, DensityUtil.dp2px(mContext, 8), 0, DensityUtil.dp2px(mContext, 8));
    }

    /**
     * Empty hook that subclasses can override for extra per-row binding.
     */
    public void onBindExtra(BaseViewHolder helper, View convertView, View content,
            DisplayMessage data, int position) {

    }

    /**
     * The retry mark appears only on sent rows whose status is FAILED. It becomes INVISIBLE rather
     * than GONE, so it keeps its space.
     */
    public void bindSendState(BaseViewHolder helper, DisplayMessage data) {
        helper.setVisible(R.id.send_state, data.getMessageDirection() == DisplayMessage.DisplayMessageDirection.SEND
                && data.getSentStatus() == DisplayMessage.DisplaySentStatus.FAILED);
    }

    /**
     * Sent messages the peer has read show the read mark; every other row hides it.
     */
    public void bindReadState(BaseViewHolder helper, DisplayMessage data) {
        // Layouts without a read mark are skipped.
        View readState = helper.getView(R.id.read_state);
        if (readState == null) {
            return;
        }
        readState.setVisibility(data.getMessageDirection() == DisplayMessage.DisplayMessageDirection.SEND
                && data.getSentStatus() == DisplayMessage.DisplaySentStatus.READ ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the time first so a reused row never shows a stale label, and a null message leaves it
     * hidden. The first row always shows its time. Later rows show it only when at least five
     * minutes have passed since the previous row. For example, 10:00:00 followed by 10:04:59 is a
     * 299000 ms gap and stays hidden, while 10:05:00 gives 300000 ms and shows. The difference is
     * signed, so a row older than the one before it stays hidden. tv_time is used without a null
     * check, so the layout must contain it.
     */
    public void bindTimeLabel(BaseViewHolder helper, DisplayMessage data, int position) {
        //设置聊天时间
        helper.getView(R.id.tv_time).setVisibility(View.GONE);

        if (data == null) {
            return;
        }
        if (position > 0) {
            DisplayMessage previousMessage = mData.get(position - 1);
            if ((data.getSentTime() - previousMessage.getSentTime()) < 1000 * 60 * 5L) {
                helper.getView(R.id.tv_time).setVisibility(View.GONE);
            } else {
                helper.getView(R.id.tv_time).setVisibility(View.VISIBLE);
                helper.setText(R.id.tv_time, ChatDateUtils.formatChatTime(data.getSentTime(), mContext));
            }
        } else {
            helper.getView(R.id.tv_time).setVisibility(View.VISIBLE);
            helper.setText(R.id.tv_time, ChatDateUtils.formatChatTime(data.getSentTime(), mContext));
        }
    }

    /**
     * True when second can join first's run: both have the same resolved direction, the sender ids
     * match, second has supported content and the two are under five minutes apart. For example,
     * two texts received from the same user two minutes apart give true, and a third text six
     * minutes later gives false. A null second, such as a missing neighbour at either end of the
     * list, gives false. first must not be null.
     */
    private boolean isSameSenderGroup(DisplayMessage first, DisplayMessage second) {
        if (second == null) {
            return false;
        }
        DisplayMessage.DisplayMessageDirection firstDirection = resolveDirection(first);
        DisplayMessage.DisplayMessageDirection secondDirection = resolveDirection(second);

        if (firstDirection == null || secondDirection == null) {
            return false;
        }
        if (firstDirection.getValue() != secondDirection.getValue()) {
            return false;
        }
        // If either sender id is empty, the id check is skipped and the remaining checks decide.
        if (TextUtils.isEmpty(first.getSenderUserId())
                || TextUtils.isEmpty(second.getSenderUserId())) {

        } else if (!first.getSenderUserId().equals(second.getSenderUserId())) {
            return false;
        }
        if (!isSupportedContent(second)) {
            return false;
        }
        if (!isCloseInTime(first, second)) {
            return false;
        }
        return true;
    }

    /**
     * A call counts as received unless its start_user_id equals the logged-in user's id. Other
     * content follows the message's own direction.
     */
    public boolean isReceivedMessage(DisplayMessage data) {
        if (data.getContent() instanceof ImCallMessageBean) {
            if (((ImCallMessageBean) data.getContent()).start_user_id
                    == UserManager.getInstance().getUser().userId) {
                return false;
            }
            return true;
        }
        return data.getMessageDirection() == DisplayMessage.DisplayMessageDirection.RECEIVE;

    }

    /**
     * Only voice, text, call, image, video and card content can join a run. Tips, recall notices
     * and other content always stand alone.
     */
    private boolean isSupportedContent(DisplayMessage message) {
        return message.getContent() instanceof ImVoiceBean
                || message.getContent() instanceof ImTextBean
                || message.getContent() instanceof ImCallMessageBean
                || message.getContent() instanceof ImImageBean
                || message.getContent() instanceof ImVideoBean
                || message.getContent() instanceof ImCardInfoBean;
    }

    /**
     * Uses the absolute gap, so the order of the two arguments does not matter, unlike the signed
     * check in bindTimeLabel.
     */
    private boolean isCloseInTime(DisplayMessage first, DisplayMessage second) {
        return Math.abs(first.getSentTime() - second.getSentTime()) < 300000L;
    }

    public void dismissActionPopup() {
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
    }

    /**
     * Returns true when the title matches recall, forward or delete and false otherwise, so a
     * subclass can handle its own titles after calling this. Recall and delete finish
     * asynchronously, after this method has already returned true.
     */
    public boolean performAction(String title, BaseViewHolder helper, DisplayMessage message, int position, int totalCount) {
        LogUtil.log("kevin_baseprovider", "dopopAction");
        if (title.equals(cancelText)) {
            RongyunUtily.getInstance().recallMessage2(message,
                    new RongyunUtily.RongResultCallBack<ImRecallNtfMessageBean>() {
                        @Override
                        public void onSuccess(ImRecallNtfMessageBean imRecallNtfMessageBean) {
                            //撤回成功
                            Log.e("qchat", "chehui");

                            // On success the row's content becomes the recall notice and is
                            // written back at the same index. A ConverMessageEvent then tells
                            // listeners to refresh the conversation summary.
                            message.setContent(imRecallNtfMessageBean);
                            mData.set(position, message);
                            //更新item
                            adapter.notifyItemChanged(position + 1);

                            //发送事件开始重新设置会话页信息
                            ConverMessageEvent event = new ConverMessageEvent();
                            event.message = message;
                            EventBus.getDefault().post(event);
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            ToastUtils.showShort("撤回失败");
                        }
                    });
            return true;
        } else if (title.equals(transmitText)) {
            //转发开始选择目标
            reportMessageType(message);
            // Wraps the message and opens the forward-target search page with it as a parcelable
            // extra, under the key that page reads.
            TransmitResourceBean transmitResourceBean = new TransmitResourceBean(message);
            //跳转到搜索转发页
            Postcard postcard = ARouter.getInstance().build("/contacts/search/transmit");
            postcard.withParcelable("key_resource_bean", transmitResourceBean);
            postcard.navigation();
            return true;
        } else if (title.equals(deleteText)) {
            // Nothing is deleted until the user confirms in the dialog.
            FaceCommonDialog.FaceDialogBuilder builder = FaceCommonDialog.builder();
            builder.setTitle(mContext.getString(R.string.message_delete_message));
            builder.setMessage(mContext.getString(R.string.message_delete_message_info));
            builder.setOkText(mContext.getString(R.string.core_ensure));
            builder.setCancelText(mContext.getString(R.string.core_cancle));
            builder.setOnOkListener(new FaceCommonDialog.OnOkListener() {
                @Override
                public void onOk(FaceCommonDialog faceCommonDialog, View view) {
                    if (dataGetter != null) {
                        handleUser(dataGetter.getCurrentUser());
                    }
                    // The store deletion gets a null callback, and the list below is updated
                    // whatever its outcome.
                    RongyunUtily.getInstance()
                            .deleteMessages2(new int[]{message.getMessageId()}, null);
                    //找出当前消息的下一条
                    DisplayMessage nextMessage =
                            mData.size() > position + 1 ? mData.get(position + 1) : null;
                    //先把本条消息删除
                    for (int i = 0; i < mData.size(); i++) {
                        // Matches by reference rather than by the original position, so the row
                        // removed is this message even if the list changed while the dialog was
                        // open.
                        if (mData.get(i) == message) {
                            mData.remove(i);
                            break;
                        }
                    }
                    //判断下一条是否是异常解除
                    if (nextMessage != null && nextMessage.getContent() instanceof ImTipBean) {
                        if (((ImTipBean) nextMessage.getContent()).tipType
                                == ImTipBean.ImTipType.IS_STRANGER_FAILED_TIP) {
                            RongyunUtily.getInstance()
                                    .deleteMessages2(new int[]{nextMessage.getMessageId()}, null);
                            mData.remove(nextMessage);
                        }
                    }
                    // A full refresh is used because one or two rows may have been removed.
                    adapter.notifyDataSetChanged();
                    //提示外部事件更新，删除不管成功开始更新视图
                    postDeleteMsgEvent();
                }
            });
            builder.build(mContext).show();
            return true;
        }
        return false;
    }

    /**
     * 判断消息方向
     */
    public DisplayMessage.DisplayMessageDirection resolveDirection(DisplayMessage message) {
        // Applies the same call rule as isReceivedMessage, but returns a direction. For other
        // content this can be null, which isSameSenderGroup treats as no match.
        if (message.getContent() instanceof ImCallMessageBean) {
            if (((ImCallMessageBean) message.getContent()).start_user_id
                    != UserManager.getInstance().getUser().userId) {
                return DisplayMessage.DisplayMessageDirection.RECEIVE;
            } else {
                return DisplayMessage.DisplayMessageDirection.SEND;
            }
        } else {
            return message.getMessageDirection();
        }
    }

    /**
     * Subclasses can override this to pick a different user. Returning null makes bindSenderAvatar
     * leave the row untouched.
     */
    protected UserBase getSenderInfo(DisplayMessage data) {
        return data.getUserInfo();
    }

    /**
     * The four predicates below split a row by whether it joins its previous and next neighbours,
     * so exactly one is true for any three rows. For example, three texts from one sender within a
     * minute give start, middle and end in order.
     */
    protected boolean isGroupStart(DisplayMessage current,
            DisplayMessage previous,
            DisplayMessage next) {
        return !isSameSenderGroup(current, previous) && isSameSenderGroup(current, next);
    }

    protected boolean isGroupMiddle(DisplayMessage current,
            DisplayMessage previous,
            DisplayMessage next) {
        return isSameSenderGroup(current, previous) && isSameSenderGroup(current, next);
    }

    protected boolean isGroupEnd(DisplayMessage current, DisplayMessage previous,
            DisplayMessage next) {
        return isSameSenderGroup(current, previous) && !isSameSenderGroup(current, next);
    }

    protected boolean isSingleInGroup(DisplayMessage current, DisplayMessage previous,
            DisplayMessage next) {
        return !isSameSenderGroup(current, previous) && !isSameSenderGroup(current, next);
    }

    /**
     * Ignored while the message is still sending, so repeated taps cannot queue duplicates.
     * Otherwise the actual resend is left to the host.
     */
    public void resendMessage(BaseViewHolder helper,
            DisplayMessage data,
            int position,
            RongyunUtily.RongMessageCallback<DisplayMessage> callback) {
        if (data.getSentStatus() == DisplayMessage.DisplaySentStatus.SENDING) {
            return;
        }

        if (dataGetter != null) {
            dataGetter.onMessageResend(data);
        }
    }

    private void handleUser(UserBase user) {

    }

    /**
     * 删除消息事件，发送通用消息
     */
    private void postDeleteMsgEvent() {
        if (dataGetter != null) {
            String deleteTargetId = dataGetter.getDeleteTargetId();
            if (!TextUtils.isEmpty(deleteTargetId)) {
                DeleteMsgEvent event = new DeleteMsgEvent();
                event.setTargetId(deleteTargetId);
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * 跳转到联系人详情
     */
    private void openContactDetail(long userId, DisplayMessage d, boolean finish) {
        // Passes the user id as a long extra, which the contact detail page reads.
        Postcard postcard = ARouter.getInstance().build("/contacts/detail");
        postcard.withLong("user_id", userId);
        postcard.navigation();
        // Navigates first, then removes the group conversation for this user id when asked to do
        // so. Avatar clicks pass finish as false.
        if (finish && d.getConversationType() == DisplayConversation.DisplayConversationType.GROUP) {
            deleteGroupConversation(userId);
        }
    }

    /**
     * Deletes through the conversation provider obtained from ProviderFactory, keyed by the user
     * id passed in.
     */
    private void deleteGroupConversation(long targetId) {
        ProviderFactory.getInstance().getConversationProvider().deleteConversation(targetId, 5);
    }

    /**
     * 头像点击
     */
    private void onAvatarClick(UserBase user, DisplayMessage data, View v) {
        openContactDetail(user.getUserId(), data, false);

    }

    /**
     * Maps content to a numeric code: text 1, voice 2, video 3, image 4, and any other content
     * keeps the default 1. The code is stored as a string under "type", so an image message gives
     * "4".
     */
    private void reportMessageType(DisplayMessage displayMessage) {
        HashMap<String, String> ext = new HashMap<>();
        int type = 1;
        if (displayMessage.getContent() instanceof ImTextBean) {
            type = 1;
        } else if (displayMessage.getContent() instanceof ImVoiceBean) {
            type = 2;
        } else if (displayMessage.getContent() instanceof ImVideoBean) {
            type = 3;
        } else if (displayMessage.getContent() instanceof ImImageBean) {
            type = 4;
        }
        ext.put("type", "" + type);

    }
}
