/*
 * Holds the invite list for the list screen and a map of the same beans keyed by user id, both
 * filled by loadInvites. The view's row positions index straight into inviteList for accepting,
 * opening, and deleting. While a view is attached, the presenter listens for InviteUserChangeEvent
 * and reloads only the named users, updating beans in place or dropping users that no longer have
 * an invite. Each action runs its provider or REST call in an Exec's compute, and only calls back
 * to the view while it is attached. The auto-friend switch is read and saved through two user API
 * calls.
 */
package vchat.contacts.addfriend;

import android.app.Activity;
import android.util.Pair;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.innotech.deercommon.bean.base.BaseResponse;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

import vchat.common.entity.response.NotificationResponse;
import vchat.common.event.InviteUserChangeEvent;
import vchat.common.greendao.invitefriend.InviteFriendBean;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.common.provider.ProviderFactory;
import vchat.common.provider.contacts.BeFriendPresenter;

public class InviteFriendsPresenter extends BeFriendPresenter<InviteFriendsContract.View> {
    /**
     * Holds the same bean objects as inviteList, keyed by userId; refreshInvites uses it to find
     * which rows to update or remove.
     */
    private Map<Long, InviteFriendBean> inviteMap = new HashMap<>();
    /**
     * Null until the first loadInvites result arrives, so the position-based methods need that
     * result first.
     */
    private List<InviteFriendBean> inviteList = null;

    public void acceptInvite(int position, Activity host) {
        InviteFriendBean item = inviteList.get(position);
        // Accepts only an invite still in the APPLY state; the 1 is passed as given to
        // acceptFriendInvite.
        if (item.getInviteStatusType() == InviteFriendBean.InviteStatus.APPLY) {
            acceptFriendInvite(item.userId, 1);
        }
        // Marking as read does not depend on the status, so an accepted but unread invite is still
        // marked.
        if (item.isRead == 0) {
            markAsRead(item.userId);
        }
    }

    public void openUserDetail(int position) {
        InviteFriendBean item = inviteList.get(position);
        Postcard postcard = ARouter.getInstance().build("/contacts/detail");
        postcard.withLong("user_id", item.getUserId());
        postcard.navigation();
        if (item.isRead == 0) {
            markAsRead(item.userId);
        }
    }

    public void clearInvites() {
        execInternal(new ExecPresenter.Exec<Void>(false) {
            @Override
            protected void reportError(@NotNull LocaleException error) {
                // The screen closes even when clearing fails, just as it does on success.
                super.reportError(error);
                if (isViewAttached()) {
                    view.onClose();
                }
            }

            @Override
            protected Void compute() throws Exception {
                ProviderFactory.getInstance().getInviteFriendProvider().clearUnreadInvites();
                return null;
            }

            @Override
            protected void onResult(Void aVoid) {
                if (isViewAttached()) {
                    view.onClose();
                }
            }
        });
    }

    private void markAsRead(final long userId) {
        execInternal(new ExecPresenter.Exec<Void>() {
            @Override
            protected Void compute() throws Exception {
                ProviderFactory.getInstance().getInviteFriendProvider().markInviteRead(userId);
                return null;
            }

            @Override
            protected void onResult(Void aVoid) {
            }
        });
    }

    public void setAutoFriend(final boolean setAutoFriend) {
        execInternal(new ExecPresenter.Exec<BaseResponse>() {

            @Override
            protected void reportError(@NotNull LocaleException error) {
                // After a failed save the view flips the switch back, so it matches the stored
                // setting again.
                super.reportError(error);
                if (isViewAttached()) {
                    view.revertSwitch();
                }
            }

            @Override
            protected BaseResponse compute() throws Exception {
                RestClientBuilder clientBuilder = RestClient.builder();
                clientBuilder.url("/xchat.user/userApi/SetNotificationInfo");
                clientBuilder.params("auto_friend", setAutoFriend);
                return clientBuilder.build(BaseResponse.class).execute();
            }

            @Override
            protected void onResult(BaseResponse baseResponse) {
                if (isViewAttached()) {
                    view.onAutoFriendSaved();
                }
            }
        });
    }

    public void loadNotificationInfo() {
        execInternal(new ExecPresenter.Exec<NotificationResponse>() {
            @Override
            protected NotificationResponse compute() throws Exception {
                RestClientBuilder clientBuilder = RestClient.builder();
                clientBuilder.url("/xchat.user/userApi/GetNotificationInfo");
                return clientBuilder.build(NotificationResponse.class).execute();
            }

            @Override
            protected void onResult(NotificationResponse response) {
                if (isViewAttached()) {
                    view.showNotificationInfo(response);
                }
            }
        });
    }

    public void loadInvites() {
        execInternal(new ExecPresenter.Exec<Pair<List<InviteFriendBean>, Map<Long, InviteFriendBean>>>() {
            @Override
            public Pair<List<InviteFriendBean>, Map<Long, InviteFriendBean>> compute() {
                // A limit of Integer.MAX_VALUE fetches every stored invite.
                List<InviteFriendBean> list = ProviderFactory.getInstance().getInviteFriendProvider().getInviteList("", Integer.MAX_VALUE);
                Map<Long, InviteFriendBean> map = new HashMap<>();
                for (InviteFriendBean bean : list) {
                    // When user ids repeat, the later bean replaces the earlier one in the map
                    // while the list keeps both, so refreshInvites only reaches the last one.
                    map.put(bean.userId, bean);
                }
                return new Pair<>(list, map);
            }

            @Override
            public void onResult(Pair<List<InviteFriendBean>, Map<Long, InviteFriendBean>> e) {
                // The list and map are replaced together, so they hold the same beans.
                inviteList = e.first;
                inviteMap = e.second;
                if (view != null)
                    view.showInvites(inviteList);
            }
        });
    }

    public void deleteInvite(int position) {
        // A position past the end gives a null item, and compute then deletes nothing.
        final InviteFriendBean item = position < inviteList.size() ? inviteList.get(position) : null;
        execInternal(new ExecPresenter.Exec<Integer>() {
            @Override
            public Integer compute() {
                // The item is taken from the list by position on the main thread; the shown list is not changed
                // here, so the row goes away only when a change event reports this user as gone.
                if (item != null) {
                    ProviderFactory.getInstance().getInviteFriendProvider().deleteInviteByUserId(item.userId);
                }
                return 0;
            }

            @Override
            public void onResult(Integer e) {

            }
        });
    }

    private void refreshInvites(final Set<Long> users) {
        execInternal(new ExecPresenter.Exec<Pair<Set<Long>, List<InviteFriendBean>>>() {
            @Override
            public Pair<Set<Long>, List<InviteFriendBean>> compute() {
                // Starts with every requested id and removes the ones still stored; for users {1,
                // 2, 3}, with invites for 1 and 3, left becomes {2}.
                Set<Long> left = new HashSet<>(users);
                List<InviteFriendBean> list = ProviderFactory.getInstance().getInviteFriendProvider().getInvitesByUserIds(users);
                for (InviteFriendBean bean : list) {
                    left.remove(bean.getUserId());
                }
                return new Pair<>(left, list);
            }

            @Override
            public void onResult(Pair<Set<Long>, List<InviteFriendBean>> e) {
                if (view == null)
                    return;
                boolean changed = false;
                for (InviteFriendBean bean : e.second) {
                    InviteFriendBean item = inviteMap.get(bean.userId);
                    if (item != null) {
                        // Copies the new data into the bean already shown, so the displayed list
                        // changes without being replaced; ids not in the map, such as new invites,
                        // are ignored here.
                        item.copyData(bean);
                        changed = true;
                    }
                }
                if (!e.first.isEmpty()) {
                    List<InviteFriendBean> removeList = new ArrayList<>();
                    for (Long removedId : e.first) {
                        // Ids with no stored invite are dropped from the map, and their beans are
                        // collected so they can also be removed from the list.
                        InviteFriendBean removed = inviteMap.remove(removedId);
                        if (removed != null)
                            removeList.add(removed);
                    }
                    if (!removeList.isEmpty()) {
                        changed = true;
                        inviteList.removeAll(removeList);
                    }
                }
                // Redraws only when a bean was updated or removed.
                if (changed)
                    view.refreshList();
            }
        });
    }

    // 邀请列表更新事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InviteUserChangeEvent e) {
        refreshInvites(e.getUserIds());
    }

    @Override
    public void attachView(InviteFriendsContract.View view) {
        super.attachView(view);
        // Events are received only between attachView and detachView, which unregisters them.
        EventBus.getDefault().register(this);
    }

    @Override
    public void detachView() {
        super.detachView();
        EventBus.getDefault().unregister(this);
    }
}
