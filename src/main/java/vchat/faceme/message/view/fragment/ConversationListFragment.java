/*
 * Shows the main conversation list: every conversation that is not a box conversation, with one
 * lounge row at the top standing in for the box conversations. Setup adds a top bar header, whose
 * new-friend click routes to the new friend list, and a footer whose delete callback removes a
 * conversation through the presenter. The top bar is refreshed through the presenter when the
 * fragment becomes visible and when invite events arrive; user-info events refresh the signed-in
 * user's conversations. Unread totals are reset by posting a zero message count.
 */
package vchat.faceme.message.view.fragment;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.arouter.launcher.ARouter;
import com.innotech.deercommon.ui.EmptyView;
import com.kevin.core.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.callback.IRequestCallBack;
import vchat.common.event.InviteUserChangeEvent;
import vchat.common.event.MessageCountEvent;
import vchat.common.event.UserInfoChangeEvent;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.LoungeConversation;
import vchat.common.manager.UserManager;
import vchat.faceme.message.R;
import vchat.faceme.message.view.widget.ItemListFooter;
import vchat.faceme.message.widget.ConversationTopBar;

public class ConversationListFragment extends BaseConversationFragment implements IRequestCallBack {

    ConversationTopBar topBar;

    @Override
    protected void lazyLoad() {
        Log.v("app_debug", "conversation: load data");
    }

    @Override
    void refreshUnreadCount() {
        // Posts a count of zero rather than a computed total.
        EventBus.getDefault().post(new MessageCountEvent(0));
    }

    @Override
    ArrayList<DisplayConversation> filterConversations(ArrayList<DisplayConversation> interceptedConversations) {
        // Box conversations are listed in the message box, behind one lounge row at the top.
        ArrayList<DisplayConversation> shown = new ArrayList<>();
        for (DisplayConversation conversation : interceptedConversations) {
            if (!presenter.isBoxConversation(conversation)) {
                shown.add(conversation);
            }
        }
        // The lounge row is added only when at least one box conversation was filtered out. For
        // example, 5 inputs with 2 box conversations give 3 rows plus the lounge row, 4 in all,
        // with the lounge at index 0.
        if (shown.size() < interceptedConversations.size()) {
            shown.add(0, new LoungeConversation());
        }
        return shown;
    }


    @Override
    void handleInvisibleTip(DisplayConversation item) {

    }

    @Override
    void onConversationOpened(DisplayConversation item) {

    }

    @Override
    public void initConversationData() {
        LogUtil.log("app_banner", "setViewAttrs");
        setBoxMode(false);

        topBar = new ConversationTopBar(getActivity());
        topBar.setListener(new ConversationTopBar.IConversationTop() {
            @Override
            public void onNewFriendClick() {
                ARouter.getInstance().build("/contacts/newfriendlist").navigation(getActivity());
            }
        });
        // The top bar must exist before refreshTopBar below, which skips the presenter update
        // while topBar is null.
        adapter.addHeaderView(topBar);

        footer = new ItemListFooter(getActivity());
        adapter.addFooterView(footer);

        // The footer is assigned before the delete listener and shouldShowEmptyView use it.
        footer.setOnDeleteListener(this::onDeleteConversation);
        refreshTopBar();
    }

    private void onDeleteConversation(DisplayConversation conversation) {
        presenter.deleteConversation(conversation.getConversationType(), conversation.getTargetId(), 0L);
        // Rechecks the empty state after the delete request; shouldShowEmptyView decides from the
        // footer.
        updateEmptyState();
    }

    protected void refreshTopBar() {
        if (topBar != null) {
            presenter.updateTopBar(topBar);
        }
        // canRefresh is cleared before the refresh, so later calls only update the top bar until
        // the flag is set again.
        if (canRefresh) {
            canRefresh = false;
            presenter.refreshConversations();
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtil.log("app_converstaion", "user visible:" + (isVisibleToUser ? "yes" : "no"));
        if (isVisibleToUser) {
            // The visibility hint can arrive before the presenter exists, and refreshTopBar is
            // skipped then.
            if (presenter != null) {
                refreshTopBar();
            }
        }
    }

    @Override
    void onConversationAdded(String targetId) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void userInfoChanged(UserInfoChangeEvent infoChangeEvent) {
        Set<Long> ids = new HashSet<>();
        // Only the signed-in user's id is refreshed, whatever the event carries.
        ids.add(UserManager.getInstance().getUser().userId);
        refreshUserConversations(ids);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void userInviteChangeEvent(InviteUserChangeEvent inviteUserChangeEvent) {
        presenter.updateTopBar(topBar);
    }

    EmptyView emptyView;

    @Override
    public void showEmptyView() {
        ViewGroup emptyViewContainer = getEmptyViewContainer();

        if (emptyView == null) {
            emptyView = new EmptyView(context);
            emptyView.setImageResource(R.mipmap.message_empty_icon);
            emptyView.setHintText(getString(R.string.no_message));
            emptyViewContainer.addView(emptyView);
        }
        getRecyclerView().setVisibility(View.VISIBLE);
        emptyViewContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isStatusBarImmersive() {
        return false;
    }

    @Override
    protected boolean shouldShowEmptyView() {
        // The empty view shows only while the footer is hidden. footer is set in
        // initConversationData, so this relies on that having run.
        return !footer.getShown();
    }

    @Override
    void loadMissingConversation(String conversationId) {

    }

    @Override
    void insertPinnedConversation(DisplayConversation item) {
        // A box conversation shows as the lounge row, added once.
        for (DisplayConversation conversation : conversations) {
            if (conversation instanceof LoungeConversation) {
                return;
            }
        }
        conversations.add(0, new LoungeConversation());
        // Hands the list back to the adapter so the new row at index 0 is drawn.
        adapter.setNewData(conversations);
    }


    private ItemListFooter footer;
}
