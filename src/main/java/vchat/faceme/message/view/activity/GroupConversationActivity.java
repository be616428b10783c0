/*
 * Adapts the shared conversation screen to group chats. readIntentExtras takes targetId from an
 * extra or a scheme URI, and loadConversationInfo asks the presenter for the group by that id. The
 * result arrives in setGroupInfo, which fills the toolbar, checks membership and loads the first
 * messages. The needReload flag separates refreshes from that first load. Change events and member
 * info updates set it before requesting the group again, so setGroupInfo updates the header
 * without reloading messages, and it is cleared after each callback. Hooks used only by one-to-one
 * chats are empty, and removing the group closes the screen.
 */
package vchat.faceme.message.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.kevin.core.utils.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.constant.Values;
import vchat.common.entity.ChargeInfo;
import vchat.common.entity.GiftBean;
import vchat.common.event.GroupChatInfoChangeEvent;
import vchat.common.event.GroupChatInfoRemoveEvent;
import vchat.common.event.GroupChatMemberChangeEvent;
import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.greendao.im.ImCardInfoBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.manager.SchemeManager;
import vchat.common.model.GroupChatInfo;
import vchat.common.model.GroupChatMember;
import vchat.common.mvp.ForegroundView;
import vchat.common.provider.contacts.BeFriendPresenter;
import vchat.common.util.AvatarGenerator;
import vchat.common.widget.CommonToast;
import vchat.faceme.message.R;
import vchat.faceme.message.model.MessageModleImpl;
import vchat.faceme.message.presenter.GroupConversationPresenterImpl;
import vchat.faceme.message.view.adapter.ConversationAdapter;
import vchat.faceme.message.view.iv.IContralPanel;
import vchat.faceme.message.view.iv.IGroupConView;

@Route(path = "/message/groupconversation/detail")
public class GroupConversationActivity extends ConversationActivity<GroupConversationPresenterImpl> implements IGroupConView, IContralPanel, ConversationAdapter.IMessageHandler, ForegroundView {

    @Override
    protected @Nullable
    GroupConversationPresenterImpl createPresenter() {
        // The presenter and its model are both built around this activity.
        MessageModleImpl messageModle = new MessageModleImpl(this);
        GroupConversationPresenterImpl presenter = new GroupConversationPresenterImpl(this, messageModle);
        return presenter;
    }

    @Override
    protected void loadDraft() {
        // Despite its name, this only sets toolbar style 2, which hides the group detail button
        // until setMuted(true) shows it.
        initToolBarStyle(2);
    }

    @Override
    void clearEmptyState() {

    }

    @Override
    void onUserInfoUpdated(Set<Long> userIds) {
        if (groupChatInfo != null) {
            // Checks only the first five members: i counts up from 0 and the loop stops after the
            // member seen at i == 4. If any of those users changed, the group info is fetched
            // again as a reload.
            if (groupChatInfo.getMembers() != null && groupChatInfo.getMembers().size() > 0) {
                ArrayList<GroupChatMember> members = (ArrayList<GroupChatMember>) groupChatInfo.getMembers();
                int i = 0;
                Iterator<GroupChatMember> iterator = members.iterator();
                while (iterator.hasNext()) {
                    GroupChatMember member = iterator.next();
                    if (userIds.contains(member.getUserId())) {
                        needReload = true;
                        loadConversation(targetId);
                        return;
                    }
                    if (i == 4) {
                        return;
                    } else {
                        i++;
                    }
                }
            }
        }
    }

    @Override
    public UserBase getTargetUser() {
        // A group has no single target user, so this is always null.
        return null;
    }

    /**
     * Null until setGroupInfo; the click handlers and event subscribers do nothing while it is
     * null.
     */
    GroupChatInfo groupChatInfo;
    /**
     * True while an event-driven refresh is pending, so the next setGroupInfo skips the initial
     * message load.
     */
    boolean needReload = false;

    @Override
    public void onCardInfoClick(ImCardInfoBean shareBean) {
        if (groupChatInfo == null) {
            return;
        }
        // A card for the group already open here shows the already-joined tip instead of the
        // default join handling.
        if (groupChatInfo.getGroupId() == shareBean.groupId) {
            CommonToast.showRes(R.string.conversion_group_share_card_joined_tip);
        } else {
            super.onCardInfoClick(shareBean);
        }
    }

    @Override
    void readIntentExtras(Intent extra) {
        // Set before the null check, so the group type holds even without extras.
        conversationType = Values.CONVERSATION_TYPE_GROUP;
        if (extra != null) {
            targetId = extra.getStringExtra("targetId");
            // When opened through a scheme link, the "targetId" query parameter is used instead.
            if (TextUtils.isEmpty(targetId)) {
                SchemeManager schemeManager = SchemeManager.getInstance();
                //从路由跳转进来
                Uri uri = schemeManager.getIntentData(extra);
                if (uri != null) {
                    targetId = schemeManager.getQueryParam(uri, "targetId");
                }
            }
            postEnterConversation();
        }
    }

    @Override
    void scrollAfterLoad() {
        // Clears the pull-to-refresh state, then passes lastSentTime and a count of 10 to the
        // presenter's history fetch. After that it reports the loaded messages as received.
        refreshing = false;
        ((GroupConversationPresenterImpl) getPresenter2()).fetchHistoryIfPulled(messages, targetId, lastSentTime, 10);
        ((GroupConversationPresenterImpl) getPresenter2()).onMessagesReceived(conversationType, messages);
    }

    @Override
    void initRightImages() {

    }

    @Override
    public ChargeInfo getChargeInfo() {
        return null;
    }

    @Override
    public void scrollToPosition(int position) {

    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    void onRecordPressed() {

    }

    @Override
    public void onPanelClose() {

    }

    @Override
    public void onPanelOpen() {

    }

    @Override
    public void clearInput() {

    }

    public void onInputFocused() {

    }

    @Override
    public void showGiftSent(GiftBean bean, long fk, String targetId) {

    }

    @Override
    public void onCallClick(UserBase userBase, ImCallMessageBean.CallType callType) {

    }

    @Override
    public void updateMessage(DisplayMessage message, int position) {
        super.updateMessage(message, position);
    }

    @Override
    public void showNewMessage(DisplayMessage message) {
        super.showNewMessage(message);
    }

    @Override
    protected void onPrePresenterInit() {
        // Registered before the base initialisation, so the friend presenter exists when
        // onGroupMemberSelected looks it up.
        registerExtendPresenter(new BeFriendPresenter<>());
        super.onPrePresenterInit();
    }

    @Override
    public void setMuted(boolean muted) {
        // True shows the detail icon and wires the name and avatar to the group detail screen.
        // False hides the icon and removes those click listeners.
        if (muted) {
            initToolBarStyle(1);
            setupGroupDetailClick();
        } else {
            initToolBarStyle(2);
            userNameView.setOnClickListener(null);
            toolBar.getLeftTitleImage().setOnClickListener(null);
        }
    }

    @Override
    public void onGroupMemberSelected(GroupChatMember member) {
        // Opens the member as a friend, or sends a request, with the code 128.
        getExtendPresenter(BeFriendPresenter.class).openFriendOrRequest(member.getUserId(), 128);
    }

    @Override
    void initListeners() {
        // Opens the same group detail route as the name and avatar taps, passing both the RongYun
        // id and the numeric group id.
        rightImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupChatInfo == null) {
                    return;
                }
                Postcard postcard = ARouter.getInstance().build("/message/group_detail");
                postcard.withString("targetId", targetId);
                postcard.withLong("group_chat_groupid", groupChatInfo.getGroupId());
                postcard.navigation();
            }
        });
        setupGroupDetailClick();
    }

    @Override
    boolean shouldLoadHistory() {
        return true;
    }

    /**
     * setMuted(false) removes these two listeners again, and setMuted(true) reinstalls them.
     */
    private void setupGroupDetailClick() {
        userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupChatInfo == null) {
                    return;
                }
                Postcard postcard = ARouter.getInstance().build("/message/group_detail");
                postcard.withString("targetId", targetId);
                postcard.withLong("group_chat_groupid", groupChatInfo.getGroupId());
                postcard.navigation();
            }
        });
        toolBar.getLeftTitleImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupChatInfo == null) {
                    return;
                }
                Postcard postcard = ARouter.getInstance().build("/message/group_detail");
                postcard.withString("targetId", targetId);
                postcard.withLong("group_chat_groupid", groupChatInfo.getGroupId());
                postcard.navigation();
            }
        });
    }

    @Override
    public void initToolBarStyle(int type) {
        // Style 1 shows the second right image and sets the group detail icon; any other value
        // hides it.
        if (1 == type) {
            rightImage2.setVisibility(View.VISIBLE);
            toolBar.setRightImage1(R.mipmap.group_detail_icon);
        } else {
            rightImage2.setVisibility(View.GONE);
        }
    }

    public void loadConversation(String targetId) {
        // The result comes back through setGroupInfo.
        getPresenter2().loadGroupInfo(targetId);
    }

    @Override
    void loadConversationInfo() {
        loadConversation(targetId);
    }

    @Override
    Object getConversationId() {
        // The group object serves as the conversation id, so it is null until the group info has
        // loaded.
        return groupChatInfo;
    }

    @Override
    public void setGroupInfo(GroupChatInfo groupInfo) {
        // Stored even when null; a null group leaves the toolbar and messages untouched.
        this.groupChatInfo = groupInfo;
        if (groupInfo != null) {
            ConversationAdapter datas = this.adapter;
            datas.setTarget(groupInfo, conversationType);
            userNameView.setText(groupChatInfo.getName());
            toolBar.getLeftTitleImage().setVisibility(View.VISIBLE);
            AvatarGenerator.loadGroupAvatar(this, toolBar.getLeftTitleImage().getAvatarView(), groupChatInfo);
            toolBar.getLeftSecondTitle().setVisibility(View.VISIBLE);
            // Shows the member count in brackets, for example 12 members gives "(12)".
            toolBar.getLeftSecondTitle().setText("(" + groupChatInfo.getMembers().size() + ")");
            toolBar.getLeftSecondTitle().setTextColor(ContextCompat.getColor(this, R.color.white));

            if (groupChatInfo.isMuted()) {
                toolBar.getLeftTipImage().setVisibility(View.VISIBLE);
                toolBar.getLeftTipImage().setImageResource(R.mipmap.mute_icon);
            } else {
                toolBar.getLeftTipImage().setVisibility(View.GONE);
            }
            // Checks membership with the numeric group id on every callback, reloads included.
            getPresenter2().checkInGroup(groupChatInfo.getGroupId());
            // Only on the first load: the messages are loaded and the presenter is told to delete
            // group messages for targetId. The flag is then reset, so each later refresh has to
            // set it again before it requests the group.
            if (!needReload) {
                loadInitialMessages();
                ((GroupConversationPresenterImpl) getPresenter2()).deleteGroupMessages(targetId);
            }
            needReload = false;
        }
    }

    @Override
    public void showGroupMenu() {
        // Resets the reload flag, deletes this group's messages through the presenter, shows an
        // error toast and closes the screen.
        needReload = false;
        getPresenter2().deleteGroupMessages(targetId);
        CommonToast.show("error");
        finish();
    }

    @Override
    void onMessageRead(DisplayMessage message) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void groupInfoChange(GroupChatInfoChangeEvent event) {
        if (groupChatInfo != null) {
            // Only events naming this group trigger a refresh, which is marked as a reload.
            if (event.getGroupIds().contains(groupChatInfo.getGroupId())) {
                needReload = true;
                loadConversation(targetId);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void groupMemberChange(GroupChatMemberChangeEvent event) {
        if (groupChatInfo != null) {
            // The member changes are keyed by group id; loadConversationInfo re-requests the group
            // through the same targetId path.
            if (event.getMemberChanges().containsKey(groupChatInfo.getGroupId())) {
                needReload = true;
                loadConversationInfo();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void groupRemove(GroupChatInfoRemoveEvent event) {
        if (groupChatInfo != null) {
            // Closes the conversation once this group appears among the removed groups.
            if (event.getGroupIds().contains(groupChatInfo.getGroupId())) {
                LogUtil.debug("dana_groupconversation", "群被删除，退出聊天框");
                finish();
            }
        }
    }


    @Override
    public void showEmpty() {
        super.showEmpty();
    }

    @Override
    public void onLoadComplete() {
        super.onLoadComplete();
    }

    @Override
    public void appendMessages(List<DisplayMessage> messages) {
        super.appendMessages(messages);
    }

    @Override
    public void notifyMessageRemoved(int insertPosition) {
        super.notifyMessageRemoved(insertPosition);
    }
}
