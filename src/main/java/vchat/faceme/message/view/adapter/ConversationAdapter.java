/*
 * Displays a chat conversation's list of DisplayMessage items in a RecyclerView, choosing a view
 * type from each message's content class and handing the rendering of each type to a matching item
 * provider. The constructor builds every provider with this adapter as its IDataGet source and
 * then registers them. Providers call back through IDataGet to read the chat target, the chat type
 * and the keyword, and to pass clicks on to the host's IMessageHandler. Every pass-through is
 * skipped when no handler was given. The host and the providers share the finished flag, the
 * keyword and the selected index through their setters and getters.
 */
package vchat.faceme.message.view.adapter;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.MultipleItemRvAdapter;
import com.kevin.core.utils.LogUtil;

import io.rong.imlib.model.MessageContent;

import java.util.List;

import vchat.common.greendao.im.ImAutoVoiceBean;
import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.greendao.im.ImCardInfoBean;
import vchat.common.greendao.im.ImGiftBean;
import vchat.common.greendao.im.ImGroupNtfMessageBean;
import vchat.common.greendao.im.ImImageBean;
import vchat.common.greendao.im.ImMatchLikeBean;
import vchat.common.greendao.im.ImRecallNtfMessageBean;
import vchat.common.greendao.im.ImTextBean;
import vchat.common.greendao.im.ImTipBean;
import vchat.common.greendao.im.ImVerificationNtfMessage;
import vchat.common.greendao.im.ImVideoBean;
import vchat.common.greendao.im.ImVideoMatchTipBean;
import vchat.common.greendao.im.ImVoiceBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.model.GroupChatInfo;
import vchat.common.model.GroupChatMember;
import vchat.faceme.message.provider.CacelItemProvider;
import vchat.faceme.message.provider.CallItemProvider;
import vchat.faceme.message.provider.GiftItemProvider;
import vchat.faceme.message.provider.GroupItemProvider;
import vchat.faceme.message.provider.GroupShareItemProvider;
import vchat.faceme.message.provider.ImageItemProvider;
import vchat.faceme.message.provider.TextItemProvider;
import vchat.faceme.message.provider.TipItemProvider;
import vchat.faceme.message.provider.UnknownItemProvider;
import vchat.faceme.message.provider.UserLikeItemProvider;
import vchat.faceme.message.provider.VerificationTextItemProvider;
import vchat.faceme.message.provider.VideoItemProvider;
import vchat.faceme.message.provider.VideoMatchItemProvider;
import vchat.faceme.message.provider.VoiceItemProvider;
import vchat.faceme.message.provider.VoiceRemindProvider;
import vchat.faceme.message.provider.base.BaseMessageItemProvider;

public class ConversationAdapter extends MultipleItemRvAdapter<DisplayMessage, BaseViewHolder> implements BaseMessageItemProvider.IDataGet {
    /**
     * Set only when the target passed in is a UserBase; a group target leaves it as it was, so it
     * can be null.
     */
    private UserBase user;
    /**
     * Set only when the target is a GroupChatInfo; for a one-to-one chat it stays null, and
     * getGroupChatInfo returns that null.
     */
    private GroupChatInfo<?> groupInfo;
    IMessageHandler handler;
    int conversationType;
    /**
     * Set to true when a provider calls onDataRefresh; the host reads it with isFinished and can
     * clear it with setFinished.
     */
    boolean finished = false;
    /**
     * Starts empty rather than null, so getDeleteTargetId returns "" until setKeyword is called.
     */
    String keyword="";

    CacelItemProvider cancelProvider;


    CallItemProvider callProvider;
    VoiceItemProvider voiceProvider;
    ImageItemProvider imageProvider;

    VideoItemProvider videoProvider;
    TextItemProvider textProvider;
    TipItemProvider tipProvider;
    VideoMatchItemProvider videoMatchProvider;

    private GroupShareItemProvider groupShareProvider;
    GroupItemProvider groupProvider;
    GiftItemProvider giftProvider;

    VerificationTextItemProvider verificationProvider;
    private VoiceRemindProvider voiceRemindProvider;
    UserLikeItemProvider userLikeProvider;

    private int selectedIndex;


    /**
     * The info argument decides which of user or groupInfo is filled; any other type fills
     * neither. The value t becomes the chat type that providers read through getChatType.
     */
    public ConversationAdapter(@Nullable List<DisplayMessage> data, Object info, int t, IMessageHandler handler) {
        super(data);
        if (info instanceof UserBase)
            user = ((UserBase) info);
        else if (info instanceof GroupChatInfo) {
            groupInfo = (GroupChatInfo<?>) info;
        }
        this.handler = handler;
        this.conversationType = t;
        LogUtil.d("conversation mType:" + t);
        // Every provider field must be assigned before finishInitialize below, because
        // registration reads these fields and would otherwise register nulls.
        cancelProvider = new CacelItemProvider(this);
        callProvider = new CallItemProvider(this);
        voiceProvider = new VoiceItemProvider(this);
        imageProvider = new ImageItemProvider(this);
        videoProvider = new VideoItemProvider(this);
        textProvider = new TextItemProvider(this);
        tipProvider = new TipItemProvider(this);
        videoMatchProvider = new VideoMatchItemProvider(this);
        groupShareProvider = new GroupShareItemProvider(this);
        groupProvider = new GroupItemProvider(this);
        giftProvider = new GiftItemProvider(this);
        verificationProvider = new VerificationTextItemProvider(this);
        voiceRemindProvider = new VoiceRemindProvider(this);
        userLikeProvider = new UserLikeItemProvider(this);
        // In the adapter library, this step sets up the provider delegate and calls
        // registerItemProvider, so it has to come last.
        finishInitialize();
    }

    @Override
    public void onCallRequested(UserBase user, ImCallMessageBean.CallType type) {
        if (handler != null)
            handler.onCallClick(user, type);
    }

    @Override
    public void onCardInfoClick(ImCardInfoBean bean) {
        if (handler != null) {
            handler.onCardInfoClick(bean);
        }
    }

    @Override
    public void onGroupMemberSelected(GroupChatMember member) {
        if (handler != null) {
            handler.onGroupMemberSelected(member);
        }
    }

    @Override
    public GroupChatInfo<?> getGroupChatInfo() {
        return groupInfo;
    }

    @Override
    public void onMessageResend(DisplayMessage message) {
        if (handler != null)
            handler.onMessageSelected(message);
    }

    @Override
    public void onDataRefresh() {
        finished = true;
    }

    @Override
    public int getChatType() {
        return conversationType;
    }


    @Override
    public UserBase getCurrentUser() {
        return user;
    }

    @Override
    public String getDeleteTargetId() {
        return keyword;
    }

    /**
     * Closes any open action popup on each listed provider. The unknown-message provider is
     * created inline at registration and is not stored, so it is not reached here.
     */
    public void releaseProviders() {
        if (imageProvider != null)
            imageProvider.dismissActionPopup();
        if (textProvider != null)
            textProvider.dismissActionPopup();
        if (videoProvider != null)
            videoProvider.dismissActionPopup();
        if (voiceProvider != null)
            voiceProvider.dismissActionPopup();
        if (tipProvider != null)
            tipProvider.dismissActionPopup();
        if (groupShareProvider != null)
            groupShareProvider.dismissActionPopup();
        if (giftProvider != null)
            giftProvider.dismissActionPopup();
        if (verificationProvider != null)
            verificationProvider.dismissActionPopup();
        if (userLikeProvider != null)
            userLikeProvider.dismissActionPopup();
        if (videoMatchProvider != null)
            videoMatchProvider.dismissActionPopup();
    }

    /**
     * Defaults to 0 until setSelectedIndex is called; the adapter only stores the index and does
     * not read it itself.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    // View type ids used by the registered item providers; 8 is the unknown-message type
    @Override
    protected int getViewType(DisplayMessage displayMessage) {
        // A null content matches none of the instanceof checks and falls through to type 8.
        MessageContent content = displayMessage.getContent();
        if (content instanceof ImCallMessageBean)
            return 0;
        // This check comes before the ImVoiceBean check, so an auto-voice content that would also
        // pass that check still gets type 5 and not 1.
        if (content instanceof ImAutoVoiceBean) {
            return 5;
        }
        if (content instanceof ImVoiceBean)
            return 1;
        if (content instanceof ImImageBean)
            return 2;
        if (content instanceof ImVideoBean)
            return 4;
        // Each returned id has to equal the view type of a provider registered in
        // registerItemProvider. For example, an ImGiftBean returns 131 and must be drawn by the
        // provider that declares 131.
        if (content instanceof ImTextBean)
            return 63;
        if (content instanceof ImGroupNtfMessageBean)
            return 31;
        if (content instanceof ImRecallNtfMessageBean)
            return 15;
        if (content instanceof ImTipBean)
            return 127;
        if (content instanceof ImCardInfoBean)
            return 130;
        if (content instanceof ImGiftBean)
            return 131;
        if (content instanceof ImVerificationNtfMessage)
            return 132;
        if (content instanceof ImMatchLikeBean)
            return 133;
        if(content instanceof ImVideoMatchTipBean)
            return 134;
        // Any content class not listed here, such as a new message kind, is shown with the
        // unknown-message type.
        return 8;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Replaces the chat type each time, but only overwrites whichever of user or groupInfo matches
     * the type of info. Moving from a user chat to a group chat therefore leaves the earlier user
     * in place.
     */
    public void setTarget(Object info, int type) {
        if (info instanceof UserBase)
            user = ((UserBase) info);
        else if (info instanceof GroupChatInfo) {
            groupInfo = (GroupChatInfo<?>) info;
        }
        this.conversationType = type;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void registerItemProvider() {
        // The registration order here does not need to match getViewType, because the delegate
        // looks providers up by their view type id.
        mProviderDelegate.registerProvider(callProvider);
        mProviderDelegate.registerProvider(voiceProvider);
        mProviderDelegate.registerProvider(imageProvider);
        mProviderDelegate.registerProvider(videoProvider);
        mProviderDelegate.registerProvider(cancelProvider);
        mProviderDelegate.registerProvider(textProvider);
        // Handles view type 8, the fallback for unrecognised content.
        mProviderDelegate.registerProvider(new UnknownItemProvider(this));
        mProviderDelegate.registerProvider(groupProvider);
        mProviderDelegate.registerProvider(tipProvider);
        mProviderDelegate.registerProvider(groupShareProvider);
        mProviderDelegate.registerProvider(giftProvider);
        mProviderDelegate.registerProvider(verificationProvider);
        mProviderDelegate.registerProvider(voiceRemindProvider);
        mProviderDelegate.registerProvider(userLikeProvider);
        mProviderDelegate.registerProvider(videoMatchProvider);
    }

    @Override
    public void onDataChanged() {
        if (this.handler != null) this.handler.onDataLoaded();
    }

    /**
     * The host implements these callbacks to receive forwarded clicks and data-loaded events. The
     * adapter accepts a null handler and then drops the events.
     */
    public interface IMessageHandler {

        void onMessageSelected(DisplayMessage message);

        void onGroupMemberSelected(GroupChatMember member);

        void onCardInfoClick(ImCardInfoBean cardInfoBean);

        void onCallClick(UserBase user, ImCallMessageBean.CallType type);

        void onDataLoaded();

    }

}
