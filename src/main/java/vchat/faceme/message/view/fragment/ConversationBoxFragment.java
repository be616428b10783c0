/*
 * Shows only the box conversations from the shared conversation list, under a white toolbar with
 * the lounge title. It also closes its hosting activity when a user event names the conversation
 * that is currently open. The base fragment supplies the list, the presenter and the context. This
 * subclass filters conversations through presenter.isBoxConversation, records the target id of the
 * opened conversation and posts an unread-count event on refresh. Several base hooks are left
 * empty here.
 */
package vchat.faceme.message.view.fragment;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.innotech.deercommon.ui.EmptyView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.callback.IRequestCallBack;
import vchat.common.event.ConversationListUnreadCountEvent;
import vchat.common.event.UserBeFriendEvent;
import vchat.common.event.UserInfoChangeEvent;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.manager.UserManager;
import vchat.faceme.message.R;

public class ConversationBoxFragment extends BaseConversationFragment implements IRequestCallBack {

    /**
     * Target id of the last opened conversation. It stays empty until onConversationOpened runs,
     * so userDiffEvent cannot close the screen before then.
     */
    String currentTargetId = "";

    @Override
    void refreshUnreadCount() {
        // Posts a fresh event with no values set here; subscribers react to the post itself.
        ConversationListUnreadCountEvent mSystemUnreadCountEvent = new ConversationListUnreadCountEvent();
        EventBus.getDefault().post(mSystemUnreadCountEvent);
    }

    @Override
    ArrayList<DisplayConversation> filterConversations(ArrayList<DisplayConversation> interceptedConversations) {
        // Returns a new list in input order and leaves the argument untouched; an input with no
        // box conversations gives an empty list.
        ArrayList<DisplayConversation> boxConversations = new ArrayList<>();
        for (DisplayConversation boxConversation : interceptedConversations) {
            if (presenter.isBoxConversation(boxConversation)) {
                boxConversations.add(boxConversation);
            }
        }
        return boxConversations;
    }

    @Override
    void handleInvisibleTip(DisplayConversation item) {

    }

    @Override
    void onConversationOpened(DisplayConversation item) {
        currentTargetId = item.getTargetId();
    }

    @Override
    void onConversationAdded(String targetId) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void userDiffEvent(UserBeFriendEvent event) {
        Set<String> ids = event.getRyIds();
        if (ids != null && ids.size() > 0) {
            // Walks the list from the end and breaks at the first match, so one event makes at
            // most one finish call. The cast requires the fragment's context to be an Activity.
            for (int i = conversations.size() - 1; i >= 0; i--) {
                DisplayConversation conv = conversations.get(i);
                // close the screen when the opened conversation's user is in the event
                if (ids.contains(conv.getTargetId())
                        && !TextUtils.isEmpty(currentTargetId) && currentTargetId.equals(conv.getTargetId())) {
                    if (context != null && !((Activity) context).isFinishing()) {
                        ((Activity) context).finish();
                    }
                    break;
                }
            }
        }

    }


    @Override
    public void initConversationData() {
        // Box mode true and the lounge title set this list apart from ConversationListFragment,
        // which turns box mode off.
        setBoxMode(true);
        setToolbarTitleRes(R.string.lounge);
        setToolbarTitle(R.color.common_text_color_main);
        setToolbarBackgroundColor(R.color.white);
        setRecyclerBackground(R.color.white);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void userInfoChanged(UserInfoChangeEvent infoChangeEvent) {
        Set<Long> ids = new HashSet<>();
        // Only the signed-in user's id is refreshed, whatever the event carries.
        ids.add(UserManager.getInstance().getUser().userId);
        refreshUserConversations(ids);
    }

    EmptyView emptyView;

    @Override
    public void showEmptyView() {
        ViewGroup emptyViewContainer = getEmptyViewContainer();

        // The empty view is built and added to the container only once and then reused, so
        // repeated calls do not stack copies.
        if (emptyView == null) {
            emptyView = new EmptyView(context);
            emptyView.setImageResource(R.mipmap.contacts_detail_mis_profile);
            emptyView.setHintText(getString(R.string.lounge_is_empty));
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
    void loadMissingConversation(String conversationId) {

    }

    @Override
    void insertPinnedConversation(DisplayConversation item) {

    }

}
