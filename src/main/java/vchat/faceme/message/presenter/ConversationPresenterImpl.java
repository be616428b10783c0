/*
 * Drives a chat conversation screen: it sends text, image, video, gift and forwarded messages
 * through ImMessageUtily and RongyunUtily, and keeps a caller-owned message list and its
 * ConversationAdapter in step with each send callback. Most send methods build a SendMsgCallback
 * that holds the adapter, layout manager and list, so insertion, progress, success and failure
 * updates all land on the same list. History is paged from the local store and topped up from the
 * remote model when few or no local messages come back for a recent anchor time. Protected hooks
 * with default behaviour let subclasses gate, charge and refresh without touching the send flow.
 * View calls check isViewAttached first and cast the view to IConversationView or IPrivateConView,
 * so the attached view must implement the one each call uses.
 */
package vchat.faceme.message.presenter;

import android.content.Context;
import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.rxtools.RxTools;
import com.kevin.core.utils.LogUtil;

import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import vchat.common.callback.IRequestCallBack;
import vchat.common.entity.AgreeChatBean;
import vchat.common.entity.TransmiteBean;
import vchat.common.greendao.im.ImCardInfoBean;
import vchat.common.greendao.im.ImGiftBean;
import vchat.common.greendao.im.ImTipBean;
import vchat.common.greendao.im.MessageExtra;
import vchat.common.greendao.im.base.BaseMediaMessageBean;
import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.ImMessageUtily;
import vchat.common.im.RongyunUtily;
import vchat.common.im.StrangerChatManager;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.im.bean.MessageMediaContent;
import vchat.common.manager.UserManager;
import vchat.common.model.GroupChatInfo;
import vchat.common.mvp.ExecPresenter;
import vchat.common.provider.ProviderFactory;
import vchat.common.util.DeviceInfoUtil;
import vchat.common.util.StringUtil;
import vchat.faceme.message.model.IMessageModle;
import vchat.faceme.message.view.adapter.ConversationAdapter;
import vchat.faceme.message.view.iv.IConversationView;
import vchat.faceme.message.view.iv.IPrivateConView;

public class ConversationPresenterImpl extends MessagePresenterImpl {
    /**
     * Page size that loadHistoryPage hands to fetchConversationHistory, and through it to the
     * local and remote history queries.
     */
    protected int pageSize = 20;

    public ConversationPresenterImpl(Context context, IMessageModle iMessageModle) {
        super(context, iMessageModle);
    }

    /**
     * Decides whether a history anchor time is recent enough to justify a remote fetch. A time at
     * or after now returns false and 0 returns true; otherwise the gap must be at most 48 hours,
     * 172,800,000 ms, which still fits in an int. Example: an anchor one day old gives a gap of
     * 86,400,000 ms, so true; three days old gives 259,200,000 ms, so false.
     */
    private boolean isWithinTwoDays(long time) {
        long now = System.currentTimeMillis();
        if (time >= now) {
            return false;
        }
        if (time == 0) {
            return true;
        }
        return now - time <= 1000 * 60 * 60 * 48;
    }

    /**
     * Type names passed with every local history query in fetchConversationHistory; a name left
     * out here is not passed to that query.
     */
    private List<String> messageTypeNames = new ArrayList<String>() {
        {
            add("CALL");
            add("VOICE");
            add("IMAGE");
            add("GIFT");
            add("VIDEO");
            add("TEXT");
            add("TIP");
            add("GIF");
            add("S_PNG");
            add("GROUP_NTF");
            add("GROUP_INVITATION");
            add("RC:RcNtf");
            add("RC:RcCmd");
            add("VERIFICATION_NTF");
            add("VOICE_BY_TEXT");
            add("USER_LIKE");
            add("VIDEO_MATCH_TIP");
        }
    };

    /**
     * Overwrites the entry with the same message id, found from the end by indexOfMessage, and
     * returns its index; with no match it returns -1 and leaves the list unchanged.
     */
    private int replaceMessage(List messageList, DisplayMessage message) {
        int pos = indexOfMessage(messageList, message.getMessageId());
        if (-1 != pos) {
            messageList.set(pos, message);
        }
        return pos;
    }

    /**
     * Removes the entry with the same message id and returns its former index, or -1 when no entry
     * matches.
     */
    private int removeMessage(List messageList, DisplayMessage message) {
        int pos = indexOfMessage(messageList, message.getMessageId());
        if (-1 != pos)
            messageList.remove(pos);
        return pos;
    }

    /*
    true:继续发消息
    false:终止发消息
     */
    protected boolean canSendMessage(int conversationType, Object toSend) {
        // The default lets every send through; the send methods return false or return early when
        // an override answers false.
        return true;
    }

    /**
     * Places a message the send layer reports as attached. Media content carries a fakeId; a
     * non-zero fakeId means an entry for it may already be listed, so the list is scanned from the
     * end and the first entry with the same fakeId is overwritten in place. If no entry has that
     * fakeId, the message is not added at all. Content with fakeId 0 is appended through the
     * adapter instead.
     */
    public void addMessageToList(DisplayMessage displayMessage,
                                 ConversationAdapter adapter, RecyclerView.LayoutManager layoutManager,
                                 List messageList) {
        int fakeId = 0;
        if (displayMessage.getContent() instanceof BaseMediaMessageBean) {
            fakeId = ((BaseMediaMessageBean) displayMessage.getContent()).fakeId;
        }
        if (fakeId != 0) {
            for (int i = messageList.size() - 1; i >= 0; i--) {
                DisplayMessage message = (DisplayMessage) messageList.get(i);
                if (message.getContent() instanceof BaseMediaMessageBean
                        && ((BaseMediaMessageBean) message.getContent()).fakeId == fakeId) {
                    messageList.set(i, displayMessage);
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        } else {
            adapter.addData(displayMessage);
            adapter.notifyDataSetChanged();

            // Only messages this user sent scroll the list, using the list size as the target
            // position so the view lands at the bottom.
            if (displayMessage.getMessageDirection() == DisplayMessage.DisplayMessageDirection.SEND) {
                layoutManager.scrollToPosition(messageList.size());
            }
        }
    }

    /**
     * Overwrites the entry with the same id with the failed message so its row shows the new
     * status, refreshing the whole adapter; the search stops at the first match from the end.
     */
    public void onSendFailed(DisplayMessage displayMessage, Object errorDesc,
                             ConversationAdapter adapter, RecyclerView.LayoutManager layoutManager,
                             List messageList) {
        for (int i = messageList.size() - 1; i >= 0; i--) {
            DisplayMessage message = (DisplayMessage) messageList.get(i);
            if (message.getMessageId() == displayMessage.getMessageId()) {
                messageList.set(i, displayMessage);
                adapter.notifyDataSetChanged();
                break;
            }
        }

        // The network toast appears only when the device reports no connection; other failures
        // just update the row.
        if (!DeviceInfoUtil.isNetworkConnected(context)) {
            ToastUtils.showShort(KlCore.getContext().getString(vchat.common.R.string.core_network_error));
        }
    }

    /**
     * Appends a message reported ahead of sending and always scrolls to the end, whatever its
     * direction.
     */
    public void insertSentMessage(DisplayMessage displayMessage,
                                  ConversationAdapter adapter, RecyclerView.LayoutManager layoutManager,
                                  List messageList) {
        adapter.addData(displayMessage);
        adapter.notifyDataSetChanged();

        layoutManager.scrollToPosition(messageList.size());
    }

    /**
     * Unlike onSendFailed, refreshes only the changed row with notifyItemChanged; nothing happens
     * when the id is not listed.
     */
    public void updateMessageInList(DisplayMessage displayMessage,
                                    ConversationAdapter adapter, RecyclerView.LayoutManager layoutManager,
                                    List messageList) {
        for (int i = messageList.size() - 1; i >= 0; i--) {
            DisplayMessage message = (DisplayMessage) messageList.get(i);
            if (message.getMessageId() == displayMessage.getMessageId()) {
                messageList.set(i, displayMessage);
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Hook that picks the paid or free text send in sendTextMessage and decides whether onCharged
     * runs after a successful send; the default is true.
     */
    protected boolean isChargeable() {
        return true;
    }

    /**
     * Hook deciding whether onRefreshed runs after a successful send; the default is true.
     */
    protected boolean shouldRefreshConversation() {
        return true;
    }

    /**
     * Runs after a send succeeds, in this order: shows any gift effect for the message, passes it
     * to the private-conversation view, runs the charge and refresh hooks as enabled, swaps the
     * sent message into the list by id, then tells the view loading is complete. The attached view
     * must implement IPrivateConView, or the cast in notifyPrivateMessage throws
     * ClassCastException.
     */
    protected void handleSentSuccess(int conversationType, UserBase toSend,
                                     DisplayMessage displayMessage, ConversationAdapter adapter,
                                     RecyclerView.LayoutManager layoutManager, List messageList) {
        MessageContent content = displayMessage.getContent();
        handleReceivedEffect(conversationType, false, displayMessage);
        notifyPrivateMessage(displayMessage);
        if (isChargeable()) {
            onCharged();
            LogUtil.verbose("wenbo_conversation", "消息扣费了");
        }
        if (shouldRefreshConversation()) {
            onRefreshed();
        }
        updateMessageInList(displayMessage, adapter, layoutManager, messageList);
        if (isViewAttached()) {
            view.onLoadComplete();
        }
    }

    /**
     * Hook given the selected media before sending; the default returns the list untouched.
     */
    protected List<MessageMediaContent> filterMediaContents(int conversationType, List<MessageMediaContent> mediaList, Object toSend) {
        return mediaList;
    }

    /**
     * Empty hooks, run by handleSentSuccess when isChargeable or shouldRefreshConversation returns
     * true.
     */
    protected void onCharged() {
    }

    protected void onRefreshed() {
    }

    /**
     * Send callback shared by the single-message send paths; it carries the conversation type, the
     * recipient when it is a UserBase, and the adapter, layout manager and list that each event
     * updates.
     */
    class SendMsgCallback implements RongyunUtily.RongPreMessageCallbackWithUpload<DisplayMessage> {
        int conversationType;
        UserBase contact;
        ConversationAdapter adapter;
        RecyclerView.LayoutManager layoutManager;
        List messageList;

        public SendMsgCallback(int type, String targetId, Object toSend, ConversationAdapter adapter, RecyclerView.LayoutManager layoutManager, List messageList) {
            conversationType = type;
            this.adapter = adapter;
            this.layoutManager = layoutManager;
            this.messageList = messageList;
            // contact stays null when the recipient is not a UserBase, and handleSentSuccess then
            // receives null as the recipient.
            if (toSend instanceof UserBase) {
                contact = (UserBase) toSend;
            }
        }

        /**
         * Routes the attached message through addMessageToList, so a media message with a non-zero
         * fakeId overwrites its listed entry rather than being appended.
         */
        @Override
        public void onAttached(DisplayMessage message) {
            addMessageToList(message, adapter, layoutManager, messageList);
            if (isViewAttached())
                view.onLoadComplete();
        }

        /**
         * Hands the failed message to onSendFailed, which overwrites the entry with the same id
         * and may show a network toast.
         */
        @Override
        public void onError2(DisplayMessage message, Object errorDesc) {
            indexOfMessage(messageList, message.getMessageId());
            onSendFailed(message, errorDesc, adapter, layoutManager, messageList);
        }

        /**
         * Appends the message and scrolls to the bottom as soon as the send layer reports it ahead
         * of sending.
         */
        @Override
        public void onPreSend(DisplayMessage message) {
            insertSentMessage(message, adapter, layoutManager, messageList);
        }

        /**
         * Forwards upload progress to the view, which must implement IConversationView.
         */
        @Override
        public void onProgress(DisplayMessage message, int progress) {
            if (isViewAttached()) {
                ((IConversationView) view).updateMessage(message, progress);
            }
        }

        /**
         * Success goes through handleSentSuccess with the type and contact stored at construction.
         */
        @Override
        public void onSuccess(DisplayMessage message) {
            LogUtil.verbose("wenbo", "发送消息成功" + message.getContent());
            handleSentSuccess(conversationType, contact, message, adapter, layoutManager, messageList);
        }

        /**
         * Cancellation leaves the list as it is.
         */
        @Override
        public void onCanceled(DisplayMessage message) {
        }
    }

    /**
     * Hands the message to the view's addMessage when a view is attached; handleSentSuccess calls
     * it for every successful send.
     */
    public void notifyPrivateMessage(DisplayMessage message) {
        if (isViewAttached()) {
            ((IPrivateConView) view).addMessage(message);
        }
    }

    /**
     * Returns false without sending when canSendMessage refuses, which lets sendMediaList stop its
     * loop; otherwise the send starts through ImMessageUtily with a fresh SendMsgCallback and true
     * is returned at once, before the send finishes.
     */
    public boolean sendImageMessage(int conversationType, String targetId, Object toSend, String imgPath, ConversationAdapter adapter, RecyclerView.LayoutManager layoutManager, List messageList) {
        if (!canSendMessage(conversationType, toSend)) {
            return false;
        }
        SendMsgCallback callback = new SendMsgCallback(conversationType, targetId, toSend, adapter, layoutManager, messageList);
        ImMessageUtily.getInstance().sendImageMessage(conversationType, toSend, targetId, imgPath, callback);
        return true;
    }

    /**
     * Same gate and return rule as sendImageMessage, passing the thumbnail path and duration along
     * with the video path.
     */
    public boolean sendVideoMessage(int conversationType, String targetId, Object toSend, String videoPath,
                                    String thumbnailPath, long duration, ConversationAdapter adapter, RecyclerView.LayoutManager layoutManager, List messageList) {
        if (!canSendMessage(conversationType, toSend)) {
            return false;
        }
        SendMsgCallback callback = new SendMsgCallback(conversationType, targetId, toSend, adapter, layoutManager, messageList);
        ImMessageUtily.getInstance().sendVideoMessage(conversationType, toSend, targetId, videoPath,
                thumbnailPath, duration, callback);
        return true;
    }

    /**
     * Returns false with nothing sent when the recipient is null, the IM connection is down, or
     * canSendMessage refuses.
     */
    public boolean sendTextMessage(final int type, final String targetId,
                                   final Object toSend, String text, ConversationAdapter adapter, RecyclerView.LayoutManager layoutManager, List messageList) {
        if (isImUnavailable(toSend)) {
            return false;
        }
        if (!canSendMessage(type, toSend)) {
            return false;
        }
        SendMsgCallback callback = new SendMsgCallback(type, targetId, toSend, adapter, layoutManager, messageList);
        // A text that costs nothing (a free message used, or no price) goes marked free_message=1.
        if (isChargeable()) {
            ImMessageUtily.getInstance().sendTextMessage(type, toSend, targetId, text, callback);
        } else {
            ImMessageUtily.getInstance().sendFreeTextMessage(type, toSend, targetId, text, callback);
        }
        return true;
    }


    /*
    最终消息发送接口：用于重发和发送
     */
    public void resendMessage(
            int conversationType,
            String targetId,
            Object toSend,
            final DisplayMessage originMessage,
            ConversationAdapter adapter,
            RecyclerView.LayoutManager layoutManager,
            List messageList) {
        // A refused resend returns quietly; no callback runs and the list is untouched.
        if (!canSendMessage(conversationType, toSend))
            return;
        // fakeId is read only from media content; a non-zero value later routes the send through
        // sendMediaDisplayMessage, otherwise sendDisplayMessage is used.
        int fakeId = 0;
        if (originMessage.getContent() instanceof BaseMediaMessageBean) {
            // The current recipient is written onto the content before sending, changing the
            // original message's content object in place.
            if (toSend instanceof UserBase) {
                ((BaseMediaMessageBean) originMessage.getContent()).sendToContact = (UserBase) toSend;
            }
            fakeId = ((BaseMediaMessageBean) originMessage.getContent()).fakeId;
        } else if (originMessage.getContent() instanceof BaseMessageBean) {
            if (toSend instanceof UserBase) {
                ((BaseMessageBean) originMessage.getContent()).sendToContact = (UserBase) toSend;
            }
        }

        // Callback used just for this resend; unlike SendMsgCallback it edits entries by message
        // id and leaves out charging, refresh hooks and gift effects.
        RongyunUtily.RongMessageCallbackWithUpload callback = new RongyunUtily.RongMessageCallbackWithUpload<DisplayMessage>() {
            @Override
            public void onProgress(DisplayMessage msg, int progress) {
                if (isViewAttached()) {
                    ((IConversationView) view).updateMessage(msg, progress);
                }
            }

            @Override
            public void onAttached(DisplayMessage message) {
                // Marks the message SENDING, stores that status through RongyunUtily, swaps it in
                // by id and passes the index, which may be -1, to the view's notifyMessageRemoved.
                message.setSentStatus(DisplayMessage.DisplaySentStatus.SENDING);
                RongyunUtily.getInstance().setSentStatus(message, null);
                int pos = replaceMessage(messageList, message);
                if (isViewAttached()) {
                    ((IConversationView) view).notifyMessageRemoved(pos);
                }
            }

            @Override
            public void onSuccess(DisplayMessage message) {
                // The new message may carry a different id than the original, so the original
                // entry is removed by its own id and the new one placed through addMessageToList.
                // Rows from the removed index to the end are then re-bound; example: original at
                // index 5 of 10 entries and the new message appended leaves 10 entries, so
                // notifyItemRangeChanged(5, 5). When the original was not listed, the whole
                // adapter is refreshed.
                LogUtil.debug("origin id:" + originMessage.getMessageId() + " new id:" + message.getMessageId());
                int pos = removeMessage(messageList, originMessage);
                addMessageToList(message, adapter, layoutManager, messageList);
                if (-1 != pos) {
                    adapter.notifyItemRangeChanged(pos, messageList.size() - pos);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError2(DisplayMessage message, Object error) {
                // On failure the returned message overwrites the entry with its id and the view is
                // told that index.
                int pos = replaceMessage(messageList, message);
                if (isViewAttached()) {
                    ((IConversationView) view).notifyMessageRemoved(pos);
                }
            }

            @Override
            public void onCanceled(DisplayMessage message) {
            }
        };
        // If the entry right after the original is a stranger-failed tip, that tip is deleted from
        // the IM store and the list before resending, so it does not stay beside the retried
        // message.
        int pos = indexOfMessage(messageList, originMessage.getMessageId());
        if (null != messageList && messageList.size() > pos + 1) {
            DisplayMessage fakeMessage = (DisplayMessage) messageList.get(pos + 1);
            if (null != fakeMessage && fakeMessage.getContent() instanceof ImTipBean &&
                    ImTipBean.ImTipType.IS_STRANGER_FAILED_TIP == ((ImTipBean) fakeMessage.getContent()).tipType) {
                RongyunUtily.getInstance().deleteMessages2(new int[]{fakeMessage.getMessageId()}, null);
                messageList.remove(fakeMessage);
                adapter.notifyItemRemoved(pos + 1);
            }
        }

        if (fakeId != 0) {
            // Media resends pass a pre-handler built by createPreHandlerIfNoExtra from the content
            // and the message extra.
            RongyunUtily.getInstance().sendMediaDisplayMessage(originMessage, callback, ImMessageUtily.getInstance().createPreHandlerIfNoExtra((BaseMediaMessageBean) originMessage.getContent(), originMessage.getMessageExtra()));
        } else
            RongyunUtily.getInstance().sendDisplayMessage(originMessage, callback);
    }

    /**
     * Sends each image or video in order, one message per item; other media types are skipped. The
     * loop stops at the first item whose send returns false, so the rest of the selection is not
     * sent.
     */
    public void sendMediaList(int conversationType, String targetId, final Object toSend, List<MessageMediaContent> mediaList, ConversationAdapter adapter,
                              RecyclerView.LayoutManager layoutManager, List messageList) {
        if (isImUnavailable(toSend)) {
            return;
        }

        filterMediaContents(conversationType, mediaList, toSend);
        for (MessageMediaContent content : mediaList) {
            if (content.getMediaType() == MessageMediaContent.MEDIA_TYPE_IMAGE) {
                if (!sendImageMessage(conversationType, targetId, toSend, content.getMediaPath(), adapter, layoutManager, messageList)) {
                    break;
                }
            } else if (content.getMediaType() == MessageMediaContent.MEDIA_TYPE_VEDIO) {
                if (!sendVideoMessage(conversationType, targetId, toSend, content.getMediaPath(), content.getThumbnail(), content.getDuration(), adapter, layoutManager, messageList)) {
                    break;
                }
            }
        }

    }

    /**
     * True when there is no recipient or RongyunUtily reports the IM connection as down; the send
     * methods check this first and send nothing.
     */
    protected boolean isImUnavailable(Object toSend) {
        return null == toSend
                || !(RongyunUtily.imConnected);
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void onCardInfoReceived(final ImCardInfoBean imCardInfoBean) {
    }

    /**
     * Posts the agree value as answer_user_id to the AgreeChat endpoint through execInternal, then
     * asks the view to scroll to the tag id in the response.
     */
    public void agreeChat(final int agree) {
        execInternal(new ExecPresenter.Exec<AgreeChatBean>(false) {
            @Override
            protected AgreeChatBean compute() throws Exception {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/user/userApi/AgreeChat");
                builder.params("answer_user_id", agree);

                return builder.build(AgreeChatBean.class).execute();
            }

            @Override
            protected void onResult(AgreeChatBean data) {
                if (isViewAttached()) {
                    ((IConversationView) view).scrollToPosition(data.getTag_id());
                }
            }
        });
    }

    /**
     * Builds six greeting strings, the first filled with the current user's nickname, and returns
     * the one at the index StringUtil.randomInt gives for the pool size. getUser() is
     * dereferenced, so a current user must exist.
     */
    public String randomGreeting() {
        List<String> greetingPool = new ArrayList<>(6);

        greetingPool.add(StringUtils.getString(vchat.faceme.message.R.string.hello_i_am, UserManager.getInstance().getUser().getNickname()));
        greetingPool.add(StringUtils.getString(vchat.faceme.message.R.string.nice_to_meet_you));
        greetingPool.add(StringUtils.getString(vchat.faceme.message.R.string.your_photo_looks_pretty));
        greetingPool.add(StringUtils.getString(vchat.faceme.message.R.string.whate_is_your_hobby));
        greetingPool.add(StringUtils.getString(vchat.faceme.message.R.string.i_like_your_eyes));
        greetingPool.add(StringUtils.getString(vchat.faceme.message.R.string.you_are_special_friend));

        return greetingPool.get(StringUtil.randomInt(greetingPool.size()));
    }

    /**
     * Sends a gift by handing giftId and price to ImMessageUtily.sendVoiceMessage with a
     * SendMsgCallback; nothing is sent when the IM is unavailable or canSendMessage refuses, and
     * no result is returned.
     */
    public void sendGiftMessage(final int conversationType, final String sendToId, final Object sendToObject, String giftId, long price
            , ConversationAdapter adapter, RecyclerView.LayoutManager layoutManager, List messageList) {
        if (isImUnavailable(sendToObject)) {
            return;
        }
        if (canSendMessage(conversationType, sendToObject)) {
            SendMsgCallback callback = new SendMsgCallback(conversationType, sendToId, sendToObject, adapter, layoutManager, messageList);
            ImMessageUtily.getInstance().sendVoiceMessage(conversationType, sendToObject, sendToId, giftId, price, callback);
        }
    }

    /**
     * Sends each forward item to its own recipient: a contact bean means a private chat, or the
     * system conversation when the contact is the current user; otherwise the bean's group is
     * used. Callbacks touch the shown list only when that recipient is the conversation on screen,
     * compared by user id or group id, so forwards to other chats do not appear here.
     */
    public void forwardMessages(final Object targetContact, ArrayList<TransmiteBean> forwards, final ConversationAdapter adapter,
                                final RecyclerView.LayoutManager layoutManager, final List messageList) {
        for (TransmiteBean bean : forwards) {
            final DisplayMessage forwardItem = bean.getDisplayMessage();
            if (null != bean.getContactBean()) {
                final int conversationType = (User.getHelper().getUserId() == bean.getContactBean().getUserId() ?
                        DisplayConversation.DisplayConversationType.SYSTEM : DisplayConversation.DisplayConversationType.PRIVATE).getValue();
                // Recipients refused by checkFriendForSend, non-friends in a private chat, go
                // through the stranger path instead, and nothing is added to the shown list for
                // them.
                if (!checkFriendForSend(conversationType, bean.getContactBean())) {
                    sendStrangerMessage(conversationType, bean.getContactBean().getRyId(), forwardItem.getContent(), null);
                    continue;
                }
                // The recipient is written onto the forwarded item's content in place before
                // sending.
                if (forwardItem.getContent() instanceof BaseMediaMessageBean) {
                    ((BaseMediaMessageBean) forwardItem.getContent()).sendToContact = bean.getContactBean();
                } else if (forwardItem.getContent() instanceof BaseMessageBean) {
                    ((BaseMessageBean) forwardItem.getContent()).sendToContact = bean.getContactBean();
                }

                ImMessageUtily.getInstance().sendContentMessage(conversationType, bean.getContactBean().getRyId(), forwardItem.getContent(), new RongyunUtily.RongMessageCallback<DisplayMessage>() {
                    @Override
                    public void onAttached(DisplayMessage message) {
                        if (targetContact instanceof UserBase && bean.getContactBean().getUserId() == ((UserBase) targetContact).getUserId()) {
                            addMessageToList(message, adapter, layoutManager, messageList);
                            if (isViewAttached())
                                view.onLoadComplete();
                        }
                    }

                    @Override
                    public void onError2(DisplayMessage message, Object errorDesc) {
                        if (targetContact instanceof UserBase && bean.getContactBean().getUserId() == ((UserBase) targetContact).getUserId()) {
                            int pos = indexOfMessage(messageList, message.getMessageId());
                            if (-1 != pos) {
                                messageList.set(pos, message);
                                if (isViewAttached()) {
                                    ((IConversationView) view).notifyMessageRemoved(pos);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(final DisplayMessage msg) {
                        if (targetContact instanceof UserBase && bean.getContactBean().getUserId() == ((UserBase) targetContact).getUserId()) {
                            handleSentSuccess(conversationType, bean.getContactBean(), msg, adapter, layoutManager, messageList);
                        }
                    }
                });
                // Skips the group branch below for contact forwards.
                continue;
            }

            // Without a contact bean the group is required, since getGroup() is dereferenced.
            final int conversationType = DisplayConversation.DisplayConversationType.GROUP.getValue();
            ImMessageUtily.getInstance().sendContentMessage(conversationType, bean.getGroup().getRongyunGroupId(), forwardItem.getContent(), new RongyunUtily.RongMessageCallback<DisplayMessage>() {
                @Override
                public void onAttached(DisplayMessage message) {
                    if (targetContact instanceof GroupChatInfo && bean.getGroup().getGroupId() == ((GroupChatInfo) targetContact).getGroupId()) {
                        addMessageToList(message, adapter, layoutManager, messageList);
                        if (isViewAttached())
                            view.onLoadComplete();
                    }
                }

                @Override
                public void onError2(DisplayMessage message, Object errorDesc) {
                    if (targetContact instanceof GroupChatInfo && bean.getGroup().getGroupId() == ((GroupChatInfo) targetContact).getGroupId()) {
                        int pos = indexOfMessage(messageList, message.getMessageId());
                        if (-1 != pos) {
                            messageList.set(pos, message);
                            if (isViewAttached()) {
                                ((IConversationView) view).notifyMessageRemoved(pos);
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(final DisplayMessage msg) {
                    if (targetContact instanceof GroupChatInfo && bean.getGroup().getGroupId() == ((GroupChatInfo) targetContact).getGroupId()) {
                        handleSentSuccess(conversationType, bean.getContactBean(), msg, adapter, layoutManager, messageList);
                    }
                }
            });
        }
    }

    /**
     * Loads one history page of pageSize entries anchored at time.
     */
    public void loadHistoryPage(final long time, final int type, final String toId, final boolean getHistory) {
        fetchConversationHistory(time, type, toId, pageSize, getHistory);
    }

    protected void fetchRemoteHistory(final long time,
                                      final int type, final String toId,
                                      final int count) {
        LogUtil.info("kevin_conversation", "本地没有数据，开始从远程拉取数据");
        // On a remote error the view shows its empty state; on success the returned list is
        // appended as given.
        messageModel.getRemoteMessages(time, type, toId, count, new IRequestCallBack() {
            @Override
            public void onError(Object errMsg) {
                if (isViewAttached()) {
                    ((IConversationView) view).showEmpty();
                }
            }

            @Override
            public void onSuccess(Object object) {
                LogUtil.info("kevin_conversation", "从远程拉取到数据");
                if (isViewAttached()) {
                    ((IConversationView) view).appendMessages((List<DisplayMessage>) object);
                }
            }
        });
    }

    /**
     * Reads local history first and decides whether to also fetch remote history. null: remote
     * when getHistory is set and time is within 48 hours, else appendMessages(null). More than 3
     * local messages: appended with no remote call. 1 to 3: appended, then remote too under the
     * same condition, so the view can get two appends. Empty list: appended with no remote call.
     * Example: 2 local messages, getHistory true, time an hour ago, so both are appended and
     * fetchRemoteHistory runs.
     */
    public void fetchConversationHistory(final long time,
                                         final int type, final String toId, final int count, final boolean getHistory) {
        messageModel.getLocalMessages(time, type, toId, count, messageTypeNames,
                new IRequestCallBack() {
                    @Override
                    public void onError(Object errMsg) {
                        if (isViewAttached()) {
                            ((IConversationView) view).showEmpty();
                        }
                    }

                    @Override
                    public void onSuccess(Object object) {
                        if (null == object) {
                            if (getHistory && isWithinTwoDays(time)) {
                                fetchRemoteHistory(time, type, toId, count);
                            } else {
                                if (isViewAttached()) {
                                    ((IConversationView) view).appendMessages((List<DisplayMessage>) object);
                                }
                            }
                        } else {
                            List list = (List) object;
                            if (list.size() > 3) {
                                if (isViewAttached()) {
                                    ((IConversationView) view).appendMessages((List<DisplayMessage>) object);
                                }
                            } else if (null != list && list.size() > 0) {
                                if (isViewAttached()) {
                                    ((IConversationView) view).appendMessages((List<DisplayMessage>) object);
                                }
                                if (getHistory && isWithinTwoDays(time)) {
                                    fetchRemoteHistory(time, type, toId, count);
                                }
                            } else {
                                if (isViewAttached()) {
                                    ((IConversationView) view).appendMessages((List<DisplayMessage>) object);
                                }
                            }
                        }
                    }
                });
    }

    protected int indexOfMessage(List messageList, int messageId) {
        // Returns -1 for a null or empty list or no match; the scan runs from the end, so with
        // duplicate ids the highest index wins.
        if (null == messageList || 0 == messageList.size())
            return -1;
        for (int i = messageList.size() - 1; i >= 0; i--) {
            DisplayMessage msg = (DisplayMessage) messageList.get(i);
            if (messageId == msg.getMessageId()) {
                return i;
            }
        }
        return -1;
    }

    protected void sendStrangerMessage(int conversationType, String targetId, MessageContent content, MessageExtra extra) {
        LogUtil.info("kevin_chat", "陌生人发消息超过3条");
        // Sends through StrangerChatManager with a callback that only logs when onInserted runs.
        StrangerChatManager.sendMessage(conversationType, targetId, content, extra, new StrangerChatManager.IInsertFakeMessage() {
            @Override
            public void onInserted(DisplayMessage message) {
                LogUtil.info("kevin_chat", "插入失败消息成功");
            }
        });
    }

    protected boolean checkFriendForSend(int conversationType, Object sendToObject) {
        if (sendToObject instanceof UserBase) {
            // Only a UserBase recipient who is not a friend in a PRIVATE conversation is refused;
            // other conversation types and recipient types pass.
            if (!((UserBase) sendToObject).isOwnerFriend() && conversationType == DisplayConversation.DisplayConversationType.PRIVATE.getValue()) {
                LogUtil.info("kevin_msgsend", "不是好友不能发消息");
                return false;
            }
            LogUtil.info("kevin_msgsend", "是好友，可以发消息");
        }
        return true;
    }

    public void handleReceivedEffect(int type, boolean withUI, DisplayMessage message) {
        // A gift effect is shown once per message: the first call marks the received status read,
        // so later calls for the same message skip it.
        String effectUrl = getGiftEffectUrl(message.getContent());
        if (null != effectUrl) {
            //已读不再做动画展示
            if (!message.getReceivedStatus().isRead()) {
                message.getReceivedStatus().setRead();
                if (isViewAttached()) {
                    ((IPrivateConView) view).showToast(effectUrl);
                }
            }
        }
    }

    protected String getGiftEffectUrl(MessageContent content) {
        // Returns the effect URL only for ImGiftBean content with isEffect equal to 1 and a
        // non-empty URL; anything else gives null, which handleReceivedEffect treats as no effect.
        if (content instanceof ImGiftBean) {
            ImGiftBean bean = (ImGiftBean) content;
            if (1 == bean.isEffect && !TextUtils.isEmpty(bean.effectUrl))
                return bean.effectUrl;
        }
        return null;
    }

    /**
     * Refreshes sender info on a background thread through RxTools: each message whose sender id
     * is in uids gets a UserBase from the user provider, and the adapter is redrawn once
     * afterwards only when something changed. A null list returns at once; the list must be an
     * ArrayList for the cast, and errors from the background work reach an empty onError.
     */
    public void refreshUserInfo(final Set<Long> uids, final ConversationAdapter adapter, final List messages) {
        if (null == messages) return;
        RxTools.executeOnNewThread(new RxTools.IRxNewThreadWithError<Boolean>() {
            @Override
            public Boolean doInBackground(Object o) {
                boolean changed = false;
                for (DisplayMessage message : (ArrayList<DisplayMessage>) messages) {
                    UserBase userBase = message.getUserInfo();
                    if (uids.contains(userBase.getUserId())) {
                        message.setUserInfo(ProviderFactory.getInstance().getUserProvider().getUserBase(userBase.getUserId()));
                        changed = true;
                    }
                }
                return changed;
            }

            @Override
            public void onFinished(Boolean changed) {
                if (changed && isViewAttached()) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }
}
