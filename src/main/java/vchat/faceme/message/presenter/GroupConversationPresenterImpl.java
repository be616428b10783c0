/*
 * Extends the conversation presenter for group chats and leaves the private-chat hooks empty. On
 * new threads it asks the group chat provider about mute state, membership and group info, and it
 * deletes a group's messages. It fetches a group's remote history only for groups not yet
 * recorded. Handled group ids are kept as a JSON array of strings under
 * "fetch_group_remote_message", in an SPUtils store named after the current user id. Each
 * background call builds a StorageContext from UserManager's current user, so a user must be set;
 * results reach the view only while it is attached.
 */
package vchat.faceme.message.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.kevin.core.rxtools.RxTools;
import com.kevin.core.utils.LogUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.manager.UserManager;
import vchat.common.model.GroupChatInfo;
import vchat.common.mvp.StorageContext;
import vchat.common.provider.ProviderFactory;
import vchat.common.provider.group_chat.IGroupChatProvider;
import vchat.faceme.message.model.IMessageModle;
import vchat.faceme.message.utily.GroupInfoHelper;
import vchat.faceme.message.view.iv.IGroupConView;

public class GroupConversationPresenterImpl extends ConversationPresenterImpl {
    /**
     * One provider instance, obtained when the presenter is created and shared by every background
     * call below.
     */
    IGroupChatProvider groupChatProvider = ProviderFactory.getInstance().getGroupChatProvider();

    /**
     * Empty: incoming messages get no extra handling on the group screen.
     */
    public void onMessagesReceived(int i, List<DisplayMessage> list) {
    }

    public GroupConversationPresenterImpl(Context context, IMessageModle iMessageModle) {
        super(context, iMessageModle);
    }

    /** A sent message needs no private-chat follow-up (reply check, gift guide) on the group screen. */
    @Override
    public void notifyPrivateMessage(DisplayMessage message) {
    }

    // Group ids whose remote history was already fetched are kept as a JSON array per user
    private boolean hasFetchedRemoteMessage(String groupId) {
        // An empty store or text that fails to parse counts as not fetched. Example: stored
        // ["12","34"] with groupId "34" returns true, and with "56" returns false.
        long userId = UserManager.getInstance().getUser().userId;
        String string = SPUtils.getInstance(String.valueOf(userId)).getString("fetch_group_remote_message");
        if (!TextUtils.isEmpty(string)) {
            try {
                JSONArray array = new JSONArray(string);
                for (int i = 0; i < array.length(); i++) {
                    if (array.getString(i).equals(groupId)) {
                        return true;
                    }
                }
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Appends groupId to the stored array, or starts a new one-element array when nothing is
     * stored. Duplicates are not filtered, but fetchHistoryIfPulled calls this only after
     * hasFetchedRemoteMessage returned false. If the stored text does not parse, nothing is
     * written and the old value stays.
     */
    private void saveFetchedRemoteMessage(String groupId) {
        JSONArray array;
        long userId = UserManager.getInstance().getUser().userId;
        String string = SPUtils.getInstance(String.valueOf(userId)).getString("fetch_group_remote_message");
        if (!TextUtils.isEmpty(string)) {
            try {
                array = new JSONArray(string);
            } catch (JSONException e) {
                e.printStackTrace();
                array = null;
            }
            if (array != null) {
                array.put(groupId);
            }
        } else {
            array = new JSONArray();
            array.put(groupId);
        }
        if (array != null) {
            SPUtils.getInstance(String.valueOf(userId)).put("fetch_group_remote_message", array.toString());
        }
    }

    public void checkGroupState(final long groupId) {
        // The provider check runs on a new thread; if it fails, the view is set to not muted.
        RxTools.runOnNewThread(new RxTools.IRxNewThreadWithError<Boolean>() {
            @Override
            public void onError(Throwable th) {
                if (GroupConversationPresenterImpl.this.isViewAttached()) {
                    ((IGroupConView) GroupConversationPresenterImpl.this.view).setMuted(false);
                }
            }

            @Override
            public void onSuccess(Boolean bool) {
                if (GroupConversationPresenterImpl.this.isViewAttached()) {
                    ((IGroupConView) GroupConversationPresenterImpl.this.view).setMuted(bool);
                }
            }

            @Override
            public Boolean doInBackground(Object obj) {
                return GroupConversationPresenterImpl.this.groupChatProvider.isGroupMuted(new StorageContext(UserManager.getInstance().getUser().userId), groupId);
            }
        });
    }

    /** Whether the user is in the group; the view offers the group's detail page only then. */
    public void checkInGroup(final long groupId) {
        RxTools.runOnNewThread(new RxTools.IRxNewThreadWithError<Boolean>() {
            @Override
            public void onError(Throwable th) {
                if (GroupConversationPresenterImpl.this.isViewAttached()) {
                    ((IGroupConView) GroupConversationPresenterImpl.this.view).setMuted(false);
                }
            }

            @Override
            public void onSuccess(Boolean bool) {
                if (GroupConversationPresenterImpl.this.isViewAttached()) {
                    ((IGroupConView) GroupConversationPresenterImpl.this.view).setMuted(bool);
                }
            }

            @Override
            public Boolean doInBackground(Object obj) {
                return GroupConversationPresenterImpl.this.groupChatProvider.isInGroup(new StorageContext(UserManager.getInstance().getUser().userId), groupId);
            }
        });
    }

    public void loadGroupInfo(final String groupId) {
        // A failure and a null info both fall back to showGroupMenu; only a non-null info is
        // passed to setGroupInfo.
        RxTools.runOnNewThread(new RxTools.IRxNewThreadWithError<GroupChatInfo>() {
            @Override
            public void onError(Throwable th) {
                if (GroupConversationPresenterImpl.this.isViewAttached()) {
                    ((IGroupConView) GroupConversationPresenterImpl.this.view).showGroupMenu();
                }
            }

            @Override
            public void onSuccess(GroupChatInfo groupChatInfo) {
                if (GroupConversationPresenterImpl.this.isViewAttached()) {
                    if (groupChatInfo != null) {
                        ((IGroupConView) GroupConversationPresenterImpl.this.view).setGroupInfo(groupChatInfo);
                    } else {
                        ((IGroupConView) GroupConversationPresenterImpl.this.view).showGroupMenu();
                    }
                }
            }

            @Override
            public GroupChatInfo doInBackground(Object obj) {
                return GroupConversationPresenterImpl.this.groupChatProvider.getGroupChatInfo(new StorageContext(UserManager.getInstance().getUser().userId), groupId, null);
            }
        });
    }

    // Fetches remote history once, when the first few messages show we were just added to the group
    public void fetchHistoryIfPulled(List<DisplayMessage> list, String groupId, long time, int count) {
        // The checks run in order: the group is not recorded, the list holds one or two messages,
        // and its first message says the current user was added. Example: two messages whose first
        // is the add notice trigger the fetch; three or more messages, or an empty list, do not.
        if (!hasFetchedRemoteMessage(groupId) && list != null && list.size() > 0 && list.size() < 3 && GroupInfoHelper.isCurrentUserAdded(list.get(0))) {
            LogUtil.log("chat_groupconv", "是别人拉我进群消息，去拉一下历史记录");
            // time and count go straight to the inherited fetchRemoteHistory, with the group
            // conversation type.
            fetchRemoteHistory(time, DisplayConversation.DisplayConversationType.GROUP.getValue(), groupId, count);
            // The group is recorded once fetchRemoteHistory returns, so later calls skip it
            // whatever that fetch brought back.
            saveFetchedRemoteMessage(groupId);
        }
    }

    public void deleteGroupMessages(final String groupId) {
        RxTools.runOnNewThread(new RxTools.IRxNewThreadWithError() {
            @Override
            public void onError(Throwable th) {
            }

            @Override
            public void onSuccess(Object obj) {
            }

            @Override
            public Object doInBackground(Object obj) {
                // Errors are printed and swallowed inside the task, and the callbacks are empty,
                // so the caller gets no sign of success or failure.
                try {
                    GroupConversationPresenterImpl.this.groupChatProvider.deleteGroupMessages(new StorageContext(UserManager.getInstance().getUser().userId), groupId);
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        });
    }
}
