package vchat.faceme.message.presenter;

import android.content.Context;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.annotations.SerializedName;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.utils.LogUtil;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import kotlin.Pair;

import vchat.common.callback.IRequestCallBack;
import vchat.common.constant.Values;
import vchat.common.greendao.invitefriend.InviteFriendBean;
import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.manager.ContactUpdateManager;
import vchat.common.mvp.LocaleException;
import vchat.common.provider.ProviderFactory;
import vchat.faceme.message.model.IMessageModle;
import vchat.faceme.message.view.iv.IOtherConversationView;
import vchat.faceme.message.widget.ConversationTopBar;

/**
 * Presenter of the conversation list and of the message box: reads the conversations from the
 * IM store (newest first), opens a conversation, and loads what the list shows above them (new
 * friend requests, the visitor counts, the host's auto-reply state).
 */
public class ConversationListPresenterImpl extends MessagePresenterImpl {

    /** The GetVisitors answer: who visited the user's profile, the latest first. */
    public static class VisitorList {
        public List<User> list;
    }

    /** The GetAutoReplySetting answer: whether the host has set an automatic reply. */
    public static class AutoReplySetting {
        @SerializedName("is_set")
        public boolean isSet;
    }

    /** The last list request, repeated when peers missing from the local store arrive. */
    private IRequestCallBack listCallBack;

    public ConversationListPresenterImpl(Context context, IMessageModle messageModel) {
        super(context, messageModel);
    }

    /** Private, group and system conversations, the latest first. */
    public void getConversationList(IRequestCallBack callBack) {
        // Only the latest callback is kept. It is reused when a missing peer arrives, so a later
        // call to this method takes over those reloads.
        listCallBack = callBack;
        RongyunUtily.getInstance().getConversationList(callBack);
    }

    public void getConversation(DisplayConversation.DisplayConversationType type, String targetId, IRequestCallBack callBack) {
        RongyunUtily.getInstance().getConversation2(type, targetId, callBack);
    }

    /**
     * Whether the conversation belongs in the message box (the lounge) rather than in the main
     * list: a private conversation with someone who is not a friend (the box screen closes once
     * the opened one's user becomes a friend).
     */
    public boolean isBoxConversation(DisplayConversation conversation) {
        UserBase user = conversation.getConversationUser();
        // A private conversation whose user is not loaded (null) stays in the main list, not the
        // box.
        return conversation.getConversationType() == DisplayConversation.DisplayConversationType.PRIVATE
                && user != null && !user.isOwnerFriend();
    }

    /** Opens the chat screen of a private, system or group conversation. */
    public void handleConversationClick(DisplayConversation conversation) {
        if (conversation.getConversationType() == DisplayConversation.DisplayConversationType.GROUP) {
            ARouter.getInstance().build("/message/groupconversation/detail")
                    .withString("targetId", conversation.getTargetId())
                    .navigation(context);
        } else {
            // Any type other than group and system, including private, opens as a private chat.
            int type = conversation.getConversationType() == DisplayConversation.DisplayConversationType.SYSTEM
                    ? Values.CONVERSATION_SYSTEM : Values.CONVERSATION_PRIVATE;
            ARouter.getInstance().build("/message/conversation/detail")
                    .withString("targetId", conversation.getTargetId())
                    .withInt("type", type)
                    .navigation(context);
        }
    }

    /** Shows the number of friend requests not seen yet on the list's top bar. */
    public void updateTopBar(final ConversationTopBar topBar) {
        execInternal(new Exec<Integer>(false) {
            @Override
            protected Integer compute() {
                int unread = 0;
                // Integer.MAX_VALUE as the limit reads every stored invite. Only invites that are
                // unread and still in the APPLY state count.
                List<InviteFriendBean> invites = ProviderFactory.getInstance().getInviteFriendProvider()
                        .getInviteList(null, Integer.MAX_VALUE);
                for (InviteFriendBean invite : invites) {
                    if (invite.isRead == 0 && invite.getInviteStatusType() == InviteFriendBean.InviteStatus.APPLY) {
                        unread++;
                    }
                }
                return unread;
            }

            @Override
            protected void onResult(Integer count) {
                topBar.setNewFriendCount(count);
            }
        });
    }

    /**
     * A conversation whose peer is not in the local contact store yet is left out of the list;
     * this fetches those peers and lists the conversations again once one has arrived.
     */
    public void refreshConversations() {
        // Only one page is read: up to 200 private and system conversations. Group conversations
        // and peers beyond the page are not fetched here.
        RongIMClient.getInstance().getConversationListByPage(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                if (conversations == null) {
                    return;
                }
                for (Conversation conversation : conversations) {
                    // Each conversation gets its own store lookup. Every missing peer that arrives
                    // triggers a full list reload, so three missing peers reload the list three
                    // times.
                    fetchMissingPeer(conversation.getTargetId());
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                LogUtil.info("conversation_list", "refresh failed: " + e);
            }
        }, 0L, 200, Conversation.ConversationType.PRIVATE, Conversation.ConversationType.SYSTEM);
    }

    private void fetchMissingPeer(final String ryId) {
        execInternal(new Exec<Boolean>(false) {
            @Override
            protected Boolean compute() {
                return ProviderFactory.getInstance().getRelationProvider().getUserByRyId(ryId) == null;
            }

            @Override
            protected void onResult(Boolean missing) {
                // A peer already in the store needs no request.
                if (!missing) {
                    return;
                }
                ContactUpdateManager.getInstance().getUserInfoByRyId(ryId, new IRequestCallBack<UserBase>() {
                    @Override
                    public void onSuccess(UserBase user) {
                        // The user may arrive after the view is gone or before any list was
                        // requested. The list is only redone while attached and with a stored
                        // callback.
                        if (listCallBack != null && isViewAttached()) {
                            RongyunUtily.getInstance().getConversationList(listCallBack);
                        }
                    }

                    @Override
                    public void onError(UserBase user) {
                    }
                });
            }
        });
    }

    /**
     * Tells the list whether the host already set an automatic reply, in which case the tip that
     * suggests one is not shown.
     */
    public void loadAutoResponse(final IOtherConversationView conversationView) {
        execInternal(new Exec<AutoReplySetting>(false) {
            @Override
            protected AutoReplySetting compute() {
                return RestClient.builder().url("/xchat/user/userApi/GetAutoReplySetting")
                        .build(AutoReplySetting.class).execute();
            }

            @Override
            protected void onResult(AutoReplySetting setting) {
                if (isViewAttached()) {
                    // No answer (null) counts as not set, so the tip is shown. setFollowed carries
                    // the auto-reply state here.
                    conversationView.setFollowed(setting != null && setting.isSet);
                }
            }

            @Override
            protected void reportError(@NotNull LocaleException e) {
                LogUtil.info("conversation_list", "auto reply state failed: " + e.getMessage());
            }
        });
    }

    /**
     * Gives the list the visitors of the user's profile as (seen, not seen yet): the visitors the
     * server lists, of which the app's unread visitor count (cleared when the visitor list is
     * opened) are new.
     */
    public void loadFriendCounts(final IOtherConversationView conversationView) {
        execInternal(new Exec<VisitorList>(false) {
            @Override
            protected VisitorList compute() {
                return RestClient.builder().url("/xchat/user/userApi/GetVisitors")
                        .build(VisitorList.class).execute();
            }

            @Override
            protected void onResult(VisitorList visitors) {
                // With no answer, the counts on screen stay as they were.
                if (visitors == null || !isViewAttached()) {
                    return;
                }
                // Example: 10 visitors and a stored unread count of 3 give (7, 3). A stored 15 is
                // capped at 10, giving (0, 10). A negative count becomes 0, giving (10, 0). A null
                // list counts as no visitors.
                long total = visitors.list == null ? 0 : visitors.list.size();
                long unread = Math.min(total, Math.max(0L, SPUtils.getInstance().getLong("visitors_unread_count", 0L)));
                conversationView.setUserIds(new Pair<>(total - unread, unread));
            }

            @Override
            protected void reportError(@NotNull LocaleException e) {
                LogUtil.info("conversation_list", "visitors failed: " + e.getMessage());
            }
        });
    }
}
