/*
 * Keeps the chat conversation list shown in a RecyclerView and patches single rows as EventBus
 * events arrive. setupExtra registers for events and calls requestConversations, which asks the
 * presenter for the full list only while the IM connection is up. The full-list result arrives in
 * onSuccess: a subclass filters it, and the system row and video-date row are then placed among
 * the special rows at the top. Later events mostly go through loadConversation or
 * refreshConversationForMessage to presenter.getConversation and then updateConversation, which
 * finds the row by target id and replaces, moves, removes or adds it. The conversations list and
 * isBoxMode are the state every path shares, and subclasses supply filtering, pinned insertion,
 * the empty view and unread counting.
 */
package vchat.faceme.message.view.fragment;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.kevin.core.utils.LogUtil;

import java.util.ArrayList;
import java.util.Set;

import kotlin.Pair;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.analytics.Analytics;
import vchat.common.base.view.BaseCoordinatorListFragment;
import vchat.common.callback.IRequestCallBack;
import vchat.common.event.ConverMessageEvent;
import vchat.common.event.DeleteMsgEvent;
import vchat.common.event.DraftMsgEvent;
import vchat.common.event.GetMessageEvent;
import vchat.common.event.GroupChatInfoChangeEvent;
import vchat.common.event.GroupChatInfoRemoveEvent;
import vchat.common.event.HostCenterAutoReplyBackEvent;
import vchat.common.event.ImServiceConnectChangeEvent;
import vchat.common.event.MessageCountEvent;
import vchat.common.event.ReadStatusEvent;
import vchat.common.event.RecallMessageEvent;
import vchat.common.event.RemoveBoxConversationEvent;
import vchat.common.event.RongyunDatabaseOpenedEvent;
import vchat.common.event.SendMessageEvent;
import vchat.common.event.UserChangeEvent;
import vchat.common.event.VideoDateRefreshEvent;
import vchat.common.event.VisitorChangeEvent;
import vchat.common.event.VisitorRefreshEvent;
import vchat.common.greendao.im.ImInvisibleTipBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.im.bean.LoungeConversation;
import vchat.common.im.bean.VideoDateConversation;
import vchat.common.im.bean.VisitorsConversation;
import vchat.common.manager.UserManager;
import vchat.common.model.GroupChatInfo;
import vchat.common.model.GroupChatMember;
import vchat.common.provider.ProviderFactory;
import vchat.common.video.VideoMatchManager;
import vchat.common.voice.tab.TabChangeEvent;
import vchat.faceme.message.model.MessageModleImpl;
import vchat.faceme.message.presenter.ConversationListPresenterImpl;
import vchat.faceme.message.provider.messageprovider.ConversationProvider;
import vchat.faceme.message.utily.ConversationItemHandler;
import vchat.faceme.message.view.adapter.ConversationListAdapter;
import vchat.faceme.message.view.iv.IOtherConversationView;

/**
 * Abstract base for conversation list screens; it passes itself as the callback to
 * presenter.getConversationList, so the full-list result comes back through its own onSuccess and
 * onError.
 */
public abstract class BaseConversationFragment extends BaseCoordinatorListFragment<ConversationListPresenterImpl, ConversationListAdapter> implements IRequestCallBack,
        IOtherConversationView {

    /**
     * Backing list for the adapter, with special rows kept at the front; setupExtra and onSuccess
     * replace it, and indexes into it get the adapter's header count added only where the code
     * adds it.
     */
    public ArrayList<DisplayConversation> conversations = new ArrayList<>();

    /**
     * Set once a full-list request has actually been sent, so that a later connect event does not
     * send another one.
     */
    private boolean hasRequestedRongyunData = false;

    /**
     * Decides how box conversations (as judged by presenter.isBoxConversation) are handled: in box
     * mode they are added as rows, otherwise they go to insertPinnedConversation; it also decides
     * whether a delete posts RemoveBoxConversationEvent.
     */
    boolean isBoxMode = false;
    /**
     * Set by setFollowed; while true, checkAutoReplySetting hides the shadow instead of evaluating
     * the prompt.
     */
    boolean suppressAutoReply = false;
    boolean canRefresh = true;


    /**
     * Becomes true once the user opens the video-date row; after that, addVideoDateConversation no
     * longer adds or replaces that row, so its count stays at the 0 set on open.
     */
    private boolean videoDateSelected = false;

    /**
     * Subclass hook, called after the list is reset and before the first request.
     */
    public abstract void initConversationData();

    /**
     * Order matters: events are registered before the request, the list is reset before the
     * subclass init, and updateEmptyState runs while the list is still empty, so the empty view
     * shows until data arrives.
     */
    @Override
    public void setupExtra() {
        LogUtil.debug("initFinish");
        EventBus.getDefault().register(this);
        conversations = new ArrayList<>();
        initConversationData();
        ((SimpleItemAnimator)getRecyclerView().getItemAnimator()).setSupportsChangeAnimations(false);
        // Pull-to-refresh and load-more are off, so the list changes only through requests and
        // events.
        setRefreshEnabled(false);
        setLoadMoreEnabled(false);
        setOnItemClickListener((adapter, view, i) -> onConversationClick(adapter, view, i));

        setOnItemLongClickListener((adapter, view, i) -> onConversationLongClick(adapter, view, i));
        LogUtil.info("ansel_conversationlist", "init get data");
        updateEmptyState();
        requestConversations();
    }

    /**
     * A null message is ignored; passing true makes updateConversation move the row back into the
     * top region.
     */
    public void reloadConversationForMessage(DisplayMessage message) {
        if (message != null) {
            loadConversation(message.getConversationType(), message.getTargetId(), true);
        }
    }

    public void reloadConversations() {
        requestConversations();
    }

    @Override
    public void onRefresh() {
        LogUtil.info("ansel_conversationlist", "refresh get data");
        requestConversations();
    }

    /**
     * Finds the first regular row whose target id matches, then picks one action. A box
     * conversation outside box mode is taken out and passed to insertPinnedConversation. With
     * reinsert, the row moves to the first slot after the special rows. Without it, the row is
     * replaced in place. A new row is added at index 0 in box mode only if it is a box
     * conversation. Outside box mode it is pinned or inserted after the special rows. In box mode,
     * a new row that is not a box conversation is ignored. Empty state and unread count are
     * refreshed afterwards in every case, even without an adapter.
     */
    public void updateConversation(DisplayConversation conversation, boolean reinsert) {
        if (adapter != null && conversations != null) {
            boolean present = false;
            int index = -1;
            for (int i = 0; i < conversations.size(); i++) {
                DisplayConversation displayConversation = conversations.get(i);
                // Special rows and rows with an empty target id are never matched, so a
                // conversation can only update a regular row.
                if (!isSpecialConversation(displayConversation) && !TextUtils.isEmpty(displayConversation.getTargetId())
                        && displayConversation.getTargetId().equals(conversation.getTargetId())) {
                    present = true;
                    index = i;
                    break;
                }
            }
            // True when the presenter counts this conversation as belonging to the box.
            boolean inValidConversation = presenter.isBoxConversation(conversation);

            if (present) {
                if (inValidConversation && !isBoxMode) {
                    conversations.remove(index);
                    adapter.notifyDataSetChanged();
                    insertPinnedConversation(conversation);
                } else {
                    if (reinsert) {
                        conversations.remove(index);
                        insertConversation(conversation);
                        //内容变化、位置变化，不能使用notifyItemChanged
                        int headerCount = adapter.getHeaderLayoutCount();
                        // The range runs from the top through the old position plus headers, which
                        // covers every row that shifted; for example, 1 header and old index 5
                        // give notifyItemRangeChanged(0, 7), which covers positions 0 to 6.
                        adapter.notifyItemRangeChanged(0, headerCount + index + 1);
                        checkAutoReplySetting();
                    } else {
                        conversations.set(index, conversation);
                        int headerCount = adapter.getHeaderLayoutCount();
                        // Header rows come before list rows in the adapter, so the header count is
                        // added to turn the list index into an adapter position.
                        adapter.notifyItemChanged(headerCount + index);
                        checkAutoReplySetting();
                    }
                }
            } else {
                if (inValidConversation && isBoxMode) {
                    // In box mode there are no special-row slots to skip, so new box rows go
                    // straight to the top.
                    conversations.add(0, conversation);
                    adapter.setNewData(conversations);
                    adapter.notifyDataSetChanged();
                } else  if (!isBoxMode) {
                    if (inValidConversation) {
                        insertPinnedConversation(conversation);
                    } else {
                        insertConversation(conversation);
                        adapter.setNewData(conversations);
                        adapter.notifyDataSetChanged();
                        onConversationAdded(conversation.getTargetId());
                        checkAutoReplySetting();
                    }
                }
            }
        }
        updateEmptyState();
        refreshUnreadCount();
    }

    abstract void refreshUnreadCount();

    /**
     * An empty list shows the subclass empty view and tells ConversationProvider there are no
     * conversations, but only when shouldShowEmptyView allows it. In every other case, including
     * an empty list whose subclass refuses the empty view, the provider is told there are
     * conversations and the empty container is hidden.
     */
    public void updateEmptyState() {
        if (conversations == null || conversations.size() == 0) {
            if (shouldShowEmptyView()) {
                showEmptyView();
                ConversationProvider.getInstance().setHasConversations(false);
                return;
            }
        }
        ConversationProvider.getInstance().setHasConversations(true);
        getEmptyViewContainer().setVisibility(View.GONE);
    }

    /**
     * Reloads rows that show any of the given users, without moving them. A private row matches on
     * its conversation user. A group row matches on its members, but only the first five are
     * checked: count is 0 to 4 for members one to five, and the loop breaks after the fifth.
     */
    protected void refreshUserConversations(Set<Long> users) {
        for (DisplayConversation conversation : conversations) {
            if (isSpecialConversation(conversation)) {
                continue;
            }
            if (conversation.getConversationType()== DisplayConversation.DisplayConversationType.PRIVATE) {
                String targetId = conversation.getTargetId();
                UserBase user = conversation.getConversationUser();
                if (user != null && users.contains(user.getUserId())) {
                    loadConversation(DisplayConversation.DisplayConversationType.PRIVATE, targetId, false);
                }
            } else if (conversation.getConversationType() == DisplayConversation.DisplayConversationType.GROUP) {
                String targetId = conversation.getTargetId();
                GroupChatInfo<?> group = conversation.getGroup();
                if (group != null && group.getMembers() != null && group.getMembers().size() > 0) {
                    int count = 0;
                    for (GroupChatMember member : group.getMembers()) {
                        if (users.contains(member.getUserId())) {
                            loadConversation(DisplayConversation.DisplayConversationType.GROUP, targetId, false);
                        }
                        if (count == 4) {
                            break;
                        }
                        count ++;
                    }
                }

            }
        }
    }

    /**
     * Read by updateConversation, readStatusEvent and the delete action, so it should be set
     * before those run.
     */
    public void setBoxMode(boolean boxMode) {
        this.isBoxMode = boxMode;
    }

    /**
     * A true value hides the auto-reply shadow at once; a false value re-runs the check.
     */
    @Override
    public void setFollowed(boolean followed) {
        suppressAutoReply = followed;
        checkAutoReplySetting();
    }


    /**
     * Shows the auto-reply shadow at most once per stored flag. This needs an MCN user, the flag
     * "auto_reply_set_has_show" not yet stored, and at least 10 private rows with unread messages.
     * For example, 12 rows of which 10 are private with unread show the shadow and store the flag,
     * so it is not shown again; 9 such rows show nothing. Setting the flag is the only thing that
     * stops later calls.
     */
    private void checkAutoReplySetting() {
        if (!suppressAutoReply) {
            if (UserManager.getInstance().getUser().isMcnUser() &&
                    !SPUtils.getInstance().getBoolean("auto_reply_set_has_show") &&
                    conversations.size() > 0) {

                int unreadConversationCount = 0;

                for (int i = 0; i < conversations.size(); i ++) {
                    if (conversations.get(i).getConversationType()== DisplayConversation.DisplayConversationType.PRIVATE &&
                            conversations.get(i).getUnreadMessageCount() >0) {
                        unreadConversationCount ++;
                    }
                }
                if (unreadConversationCount >= 10) {
                    setShadowVisible(true);
                    SPUtils.getInstance().put("auto_reply_set_has_show", true);
                }
            }
        } else {
            setShadowVisible(false);
        }
    }

    /**
     * Default allows the empty view; subclasses can override this to keep the empty container
     * hidden on an empty list.
     */
    protected boolean shouldShowEmptyView() {
        return true;
    }

    public abstract void showEmptyView();

    /**
     * Lounge, visitors and video-date rows are the special rows. Target-id lookups skip them, so
     * their target ids are never read. System rows are not special here; they are recognised by
     * their SYSTEM type.
     */
    private boolean isSpecialConversation(DisplayConversation conversation) {
        if (conversation instanceof LoungeConversation) {
            return true;
        }
        if (conversation instanceof VisitorsConversation) {
            return true;
        }
        if (conversation instanceof VideoDateConversation) {
            return true;
        }
        return false;
    }

    /**
     * Each SYSTEM row is removed and reinserted at the visitors row's index, or else at the
     * video-date row's index, which is 0 when there is none. For example, [A, B, Visitors, Sys]
     * becomes [A, B, Sys, Visitors]. The adapter is not notified here; onSuccess calls
     * refreshVideoMatch next, which resets the adapter data.
     */
    private void sortSystemConversations() {
        //系统通知移到来访或视频约会所在的位置
        for (int index = 0; index < conversations.size(); index++) {
            if (conversations.get(index).getConversationType() == DisplayConversation.DisplayConversationType.SYSTEM) {
                DisplayConversation systemConversation = conversations.get(index);
                conversations.remove(index);
                if(hasVisitorsConversation()){
                    conversations.add(indexOfVisitorsConversation(), systemConversation);
                }else {
                    conversations.add(indexOfVideoDateConversation(), systemConversation);
                }
            }
        }
    }

    /**
     * The insert slot equals how many of the visitors, video-date and system rows exist, counting
     * each once, so a new row lands right after them. For example, visitors and system with no
     * video-date row give index 2. This relies on those rows already sitting at the front; lounge
     * rows are not counted.
     */
    private void insertConversation(DisplayConversation conversation) {
        if (hasVisitorsConversation()) {
            if (hasVideoDateConversation() && hasSystemConversation()) {
                conversations.add(3, conversation);
            } else if (hasVideoDateConversation() && !hasSystemConversation()) {
                conversations.add(2, conversation);
            } else if (!hasVideoDateConversation() && hasSystemConversation()) {
                conversations.add(2, conversation);
            } else {
                conversations.add(1, conversation);
            }
        } else {
            if (hasSystemConversation() && hasVideoDateConversation()) {
                conversations.add(2, conversation);
            } else if (hasVideoDateConversation() && !hasSystemConversation()) {
                conversations.add(1, conversation);
            } else if (!hasVideoDateConversation() && hasSystemConversation()) {
                conversations.add(1, conversation);
            } else {
                conversations.add(0, conversation);
            }
        }
    }

    /**
     * Does nothing when the target id is not found among the regular rows.
     */
    private void removeConversation(String targetId) {
        if (adapter != null && conversations != null) {
            int index = indexOfTargetId(targetId);
            if (index != -1) {
                conversations.remove(index);
                adapter.notifyDataSetChanged();
                refreshUnreadCount();
                updateEmptyState();
            }
        }
    }

    /**
     * Builds a fresh video-date row holding the match count. It replaces the existing row, or else
     * is added at the top. Once videoDateSelected is set, this step is skipped, but the adapter
     * data, refresh and empty state still run.
     */
    private void addVideoDateConversation(int friendCount) {
        if (!videoDateSelected) {
            VideoDateConversation vdC = new VideoDateConversation();
            vdC.setMatchTimes(friendCount);
            if (hasVideoDateConversation()) {
                conversations.set(indexOfVideoDateConversation(), vdC);
            } else {
                conversations.add(0, vdC);
            }
        }
        adapter.setNewData(conversations);
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Shows the count cached in VideoMatchManager at once, then asks the presenter to load friend
     * counts with this fragment as the callback.
     */
    private void refreshVideoMatch() {
        addVideoDateConversation(VideoMatchManager.getInstance().getVideoDateCount());
        presenter.loadFriendCounts(this);
    }

    /**
     * The visitors row always replaces an existing one. If there is none, it goes right after the
     * video-date row when that exists, or else at the top.
     */
    private void updateVisitorConversation(Long unReadmsg, Long totalMsg) {
        VisitorsConversation visitorsConversation = new VisitorsConversation();
        visitorsConversation.setUnReadMsgCount(unReadmsg);
        visitorsConversation.setTotalMsgCount(totalMsg);
        if (hasVideoDateConversation()) {
            if (hasVisitorsConversation()) {
                conversations.set(indexOfVisitorsConversation(), visitorsConversation);
            } else {
                conversations.add(indexOfVideoDateConversation() + 1, visitorsConversation);
            }
        } else {
            if (hasVisitorsConversation()) {
                conversations.set(indexOfVisitorsConversation(), visitorsConversation);
            } else {
                conversations.add(0, visitorsConversation);
            }
        }
        adapter.setNewData(conversations);
        // This calls the two-argument notifyItemChanged, so the visitors index is passed as a
        // payload for position 0 rather than as a second position.
        adapter.notifyItemChanged(0, indexOfVisitorsConversation());
    }

    /**
     * Returns the first GROUP row whose group id matches, or null; special rows are skipped before
     * getGroup is called.
     */
    private DisplayConversation findGroupConversation(long groupId) {
        int size = conversations.size();
        for (int i = 0; i < size; i++) {
            DisplayConversation conversation = conversations.get(i);
            if (isSpecialConversation(conversation)) {
                continue;
            }
            if (conversation.getConversationType() == DisplayConversation.DisplayConversationType.GROUP && conversation.getGroup().getGroupId() == groupId) {
                return conversation;
            }
        }
        return null;
    }

    /**
     * @param targetId
     * @description:找出会话在集合中的位置
     */
    private int indexOfTargetId(String targetId) {
        int index = -1;
        for (int i = 0; i < conversations.size(); i++) {
            if (isSpecialConversation(conversations.get(i))) {
                continue;
            }
            if (conversations.get(i).getTargetId().equals(targetId)) {
                return i;
            }
        }
        return index;
    }

    /**
     * Returns 0 when there is no video-date row, so callers that insert at this index put the new
     * row at the top.
     */
    private int indexOfVideoDateConversation() {
        int videoDateIndex = 0;
        for (int i = 0; i < conversations.size(); i++) {
            if (conversations.get(i) instanceof VideoDateConversation) {
                return i;
            }
        }
        return videoDateIndex;
    }

    /**
     * Like the video-date lookup, this returns 0 when absent, which puts a system row at the top
     * in sortSystemConversations.
     */
    private int indexOfVisitorsConversation() {
        int index = 0;
        for (int i = 0; i < conversations.size(); i++) {
            if (conversations.get(i) instanceof VisitorsConversation) {
                return i;
            }
        }
        return index;
    }

    /**
     * True if any row has the SYSTEM conversation type.
     */
    private boolean hasSystemConversation() {
        for (int i = 0; i < conversations.size(); i++) {
            if (conversations.get(i) instanceof DisplayConversation) {
                if (conversations.get(i).getConversationType() == DisplayConversation.DisplayConversationType.SYSTEM) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasVideoDateConversation() {
        if (conversations.size() > 0) {
            for (int i = 0; i < conversations.size(); i++) {
                if (conversations.get(i) instanceof VideoDateConversation) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasVisitorsConversation() {
        if (conversations.size() > 0) {
            for (int i = 0; i < conversations.size(); i++) {
                if (conversations.get(i) instanceof VisitorsConversation) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the row at the clicked position, read directly from the list.
     */
    private void onConversationClick(BaseQuickAdapter adapter, View view, int i) {
        openConversation(conversations.get(i));
    }

    /**
     * Lounge and video-date rows take the long click without showing a menu. Other rows get an
     * action menu with mark-read and delete. Deleting the visitors row only stores a flag that
     * hides it, which setUserIds reads, and posts a refresh event. Other rows are removed from the
     * list first, then deleted through the presenter, and MessageCountEvent(0) is posted; in box
     * mode a RemoveBoxConversationEvent carrying the target id is posted as well. True is always
     * returned, so the long click is consumed.
     */
    private boolean onConversationLongClick(BaseQuickAdapter adapter, View view, int i) {
        DisplayConversation item = conversations.get(i);
        if (item instanceof LoungeConversation) {
            return true;
        }
        if (item instanceof VideoDateConversation) {
            return true;
        }
        ConversationItemHandler.showActions(getActivity(), item, view, new ConversationItemHandler.IConversationItemHandle() {
            @Override
            public void onMarkRead() {
                presenter.markConversationRead(item.getConversationType(), item.getTargetId());
            }

            @Override
            public void onDelete() {
                if (item instanceof VisitorsConversation) {
                    SPUtils.getInstance().put("isShowVisitorItem", false);
                    EventBus.getDefault().post(new VisitorRefreshEvent());
                    conversations.remove(indexOfVisitorsConversation());
                    BaseConversationFragment.this.adapter.notifyDataSetChanged();
                    updateEmptyState();
                } else {
                    conversations.remove(item);
                    BaseConversationFragment.this.adapter.notifyDataSetChanged();
                    if (isBoxMode) {
                        RemoveBoxConversationEvent removeBoxConversationEvent = new RemoveBoxConversationEvent();
                        removeBoxConversationEvent.setTargetId(item.getTargetId());
                        EventBus.getDefault().post(removeBoxConversationEvent);
                    }
                    updateEmptyState();
                    presenter.deleteConversation(item.getConversationType(), item.getTargetId(), 0L);
                    EventBus.getDefault().post(new MessageCountEvent(0));
                }

            }
        });
        return true;
    }

    /**
     * On error, only the unread count is refreshed. On success, a conversation with no last
     * message is dropped. An invisible-tip message goes to the subclass. Anything else goes to
     * updateConversation, with fromNewMessage used as the reinsert flag.
     */
    public void loadConversation(final DisplayConversation.DisplayConversationType type, final String targetId, final boolean fromNewMessage) {
        presenter.getConversation(type, targetId, new IRequestCallBack() {
            @Override
            public void onError(Object data) {
                refreshUnreadCount();
            }

            @Override
            public void onSuccess(Object data) {
                DisplayConversation conversation = (DisplayConversation) data;
                if (conversation.getMessage() != null) {
                    if (conversation.getMessage().getContent() instanceof ImInvisibleTipBean) {
                        handleInvisibleTip(conversation);
                    } else {
                        updateConversation(conversation, fromNewMessage);
                    }
                }
            }
        });
    }

    /**
     * Unlike loadConversation, this always reinserts, passes invisible-tip messages straight
     * through, and ignores errors.
     */
    public void refreshConversationForMessage(DisplayMessage message) {
        presenter.getConversation(message.getConversationType(), message.getTargetId(), new IRequestCallBack() {
            @Override
            public void onError(Object data) {
            }

            @Override
            public void onSuccess(Object data) {
                updateConversation((DisplayConversation) data, true);
            }
        });
    }

    abstract void handleInvisibleTip(DisplayConversation conversation);

    abstract void loadMissingConversation(String targetId);

    abstract void insertPinnedConversation(DisplayConversation conversation);

    abstract void onConversationAdded(String targetId);

    abstract void onConversationOpened(DisplayConversation conversation);

    /**
     * The adapter starts out holding the list instance that conversations refers to at creation
     * time.
     */
    @Override
    public ConversationListAdapter createAdapter() {
        return new ConversationListAdapter(context, conversations);
    }

    /**
     * The subclass chooses which rows to keep; the list it returns becomes the new conversations
     * list.
     */
    abstract ArrayList<DisplayConversation> filterConversations(ArrayList<DisplayConversation> conversations);

    /**
     * Does nothing while disconnected; the connect event and the database-opened event call it
     * again later.
     */
    public void requestConversations() {
        LogUtil.info("ansel_conversationlist", "ready to get data=>rongyun connected status:" + (RongyunUtily.imConnected ? "conncected" : "not connected"));
        if (RongyunUtily.imConnected) {
            hasRequestedRongyunData = true;
            presenter.getConversationList(this);
        }

    }

    /**
     * Stops the refresh indicators and rechecks the empty state; rows already shown are kept.
     */
    @Override
    public void onError(Object data) {
        LogUtil.info("ansel_conversationlist", "conversation list get failed");
        finishRefreshAndLoad();
        updateEmptyState();
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * A sent message moves its conversation back into the top region.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void changeMessage(SendMessageEvent sendMessageEvent) {
        reloadConversationForMessage(sendMessageEvent.message);
    }

    /**
     * A recall event with no message is ignored; otherwise the row is fetched again and
     * reinserted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRecallMessage(RecallMessageEvent recallMessage) {
        if (null != recallMessage.message) {
            refreshConversationForMessage(recallMessage.message);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getConverRecallMessage(ConverMessageEvent converMessageEvent) {
        refreshConversationForMessage(converMessageEvent.message);
    }

    /**
     * Reloads the row in place, without moving it, when its target id is among the regular rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void deleteMsgEvent(DeleteMsgEvent deleteMsgEvent) {
        int index = indexOfTargetId(deleteMsgEvent.getTargetId());
        if (index != -1) {
            DisplayConversation conversation = conversations.get(index);
            if (conversation instanceof LoungeConversation) {
                return;
            }
            if (conversation instanceof VisitorsConversation) {
                return;
            }
            if (conversation instanceof VideoDateConversation) {
                return;
            }
            loadConversation(conversation.getConversationType(), deleteMsgEvent.getTargetId(), false);
        }
    }

    /**
     * Rebinds the row at index + 1, an offset of one adapter position for a single header.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshDraftMsgEvent(DraftMsgEvent draftMsgEvent) {
        if (adapter != null && conversations != null) {
            int index = indexOfTargetId(draftMsgEvent.targetId);
            if (index != -1) {
                adapter.notifyItemChanged(index + 1);
            }
        }
    }

    /**
     * With no adapter, or an empty list, a full reload is done. Otherwise a deleted flag removes
     * the row, and any other message reinserts its conversation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshMsgListEvent(GetMessageEvent event) {
        if (adapter == null || conversations == null || conversations.size() <= 0) {
            LogUtil.info("ansel_conversationlist", "GetMessageEvent get data");
            reloadConversations();
        } else {
            if (event.deleted) {
                removeConversation(event.getTargetId());
            } else {
                reloadConversationForMessage(event.message);
            }
        }

    }

    /**
     * Reloads the auto-response data from the presenter, with this fragment as the callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void hostCenterAutoReplyEvent(HostCenterAutoReplyBackEvent hostCenterAutoReplyEvent) {
        presenter.loadAutoResponse(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ImServiceConnectChangeEvent event) {
        // State 2 is the value logged as connected; the list is requested only if no request has
        // been sent yet, and other states are only logged.
        if (event.state == 2) {
            LogUtil.info("ansel_conversationlist", "rongyun status change=>status:connected");
            if(!hasRequestedRongyunData){
                requestConversations();
            }
        } else {
            LogUtil.info("ansel_conversationlist", "rongyun status change=>status:not connected");
        }
    }

    /**
     * Rebuilds the video-date row and reloads friend counts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VideoDateRefreshEvent event) {
        refreshVideoMatch();
    }

    /**
     * Each group id with a matching row is reloaded in place; ids with no row are skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void groupInfoChange(GroupChatInfoChangeEvent event) {
        Set<Long> ids = event.getGroupIds();
        if (ids != null) {
            for (Long id : ids) {
                DisplayConversation conversation = findGroupConversation(id);
                if (conversation != null) {
                    loadConversation(DisplayConversation.DisplayConversationType.GROUP, conversation.getTargetId(), false);
                }
            }
        }
    }

    /**
     * Each target id is passed to the IM provider; this handler does not change the list itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void groupRemove(GroupChatInfoRemoveEvent event) {
        Set<String> set = event.getTargetIds();
        if (set != null) {
            for (String k : set) {
                ProviderFactory.getInstance().getImProvider().removeGroupConversation(k);
            }
        }
    }

    /**
     * A row that already has zero unread messages needs nothing. A row that has unread messages is
     * fetched again, and the index is looked up again when the result arrives, because the list
     * may have shifted; if the row is gone by then, nothing happens. An unknown target is handed
     * to loadMissingConversation, but only outside box mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void readStatusEvent(ReadStatusEvent event) {
        final String targetId = event.targetId;
        int index = indexOfTargetId(targetId);
        if (index != -1) {
            if (conversations.get(index).getUnreadMessageCount() == 0) {
                return;
            }
            DisplayConversation.DisplayConversationType conversationType = event.conversationType;
            if (adapter != null && conversations != null) {
                if (indexOfTargetId(targetId) != -1) {
                    presenter.getConversation(conversationType, targetId, new IRequestCallBack() {
                        @Override
                        public void onError(Object data) {
                        }

                        @Override
                        public void onSuccess(Object data) {
                            int index1 = indexOfTargetId(targetId);
                            if (index1 != -1) {
                                conversations.set(index1, (DisplayConversation) data);
                                adapter.notifyItemChanged(index1 + adapter.getHeaderLayoutCount());
                                refreshUnreadCount();
                            }
                        }
                    });
                } else {
                    refreshUnreadCount();
                }
            }
        } else {
            if (!isBoxMode) {
                loadMissingConversation(event.targetId);
            }
        }
    }


    @Override
    protected ConversationListPresenterImpl createPresenter() {
        MessageModleImpl model = new MessageModleImpl(getContext());
        return new ConversationListPresenterImpl(getActivity(), model);
    }

    @Override
    public void setUserIds(Pair<Long, Long> ids) {
        LogUtil.warn("toma", "unread==" + ids.getSecond() + "---" + ids.getFirst());
        // Defaults to true; the delete action sets it to false and visitorChange sets it back to
        // true.
        boolean isShowVisitorItem = SPUtils.getInstance().getBoolean("isShowVisitorItem", true);

        // ids.getSecond() is the unread count and the sum is the total. For example, b=2 and a=3 give
        // unread 2 and total 5. No row is added when both are 0, or when the user has deleted the
        // visitors row.
        Long num = ids.getSecond() + ids.getFirst();
        if (isShowVisitorItem && num > 0) {
            updateVisitorConversation(ids.getSecond(), ids.getSecond() + ids.getFirst());
        }
    }

    /**
     * Restores the hidden visitors row and reloads the counts that feed it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void visitorChange(VisitorChangeEvent visitorChangeEvent) {
        SPUtils.getInstance().put("isShowVisitorItem", true);
        presenter.loadFriendCounts(this);
    }

    /**
     * Retries the full-list request; it still needs the IM connection to be up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataBaseOpened(RongyunDatabaseOpenedEvent event) {
        LogUtil.info("ansel_conversationlist", "rongyun data open to get data");
        requestConversations();
    }

    /**
     * The subscriber runs on the main thread, so the no-argument Handler posts to the main looper,
     * and the affected rows are reloaded after 500 ms.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void otherUserInfoChanged(final UserChangeEvent event) {
        if (conversations != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshUserConversations(event.getUserIds());
                }
            }, 500);
        }

    }

    /**
     * Undoes the registration made in setupExtra.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Order matters here. The list is filtered and shown, unread and empty state are updated, and
     * then system rows are moved. refreshVideoMatch then adds the video-date row, resets the
     * adapter data and notifies it, so the moved rows are displayed. The data is cast to
     * ArrayList<DisplayConversation>. MCN users also get the auto-response data loaded.
     */
    @Override
    public void onSuccess(Object data) {
        finishRefreshAndLoad();
        conversations = filterConversations((ArrayList<DisplayConversation>) data);
        LogUtil.info("ansel_conversationlist", "conversation list get success => total counts:" + conversations.size());
        setListData(conversations);
        refreshUnreadCount();
        updateEmptyState();
        sortSystemConversations();
        refreshVideoMatch();
        if (UserManager.getInstance().getUser().isMcnUser()) {
            presenter.loadAutoResponse(this);
        }
    }

    /**
     * Lounge and visitors rows route to their screens, and the visitors row also records a click.
     * The video-date row switches to tab 1 and records a click. It also resets the row to 0 before
     * setting videoDateSelected, because setting the flag first would make
     * addVideoDateConversation skip the reset. Any other row is handled by the presenter, and then
     * the subclass hook runs.
     */
    public void openConversation(Object o) {
        DisplayConversation item = (DisplayConversation) o;
        if (item instanceof LoungeConversation) {
            ARouter.getInstance()
                    .build("/message/conversation/messagebox")
                    .navigation();
        } else if (item instanceof VisitorsConversation) {
            //来访
            Analytics.getInstance()
                    .trackClick("31");
            ARouter.getInstance()
                    .build("/account/login/visitor")
                    .navigation(getContext());
        } else if (item instanceof VideoDateConversation) {
            //视频约会
            EventBus.getDefault().post(new TabChangeEvent(1));
            Analytics.getInstance()
                    .trackClick("220");
            addVideoDateConversation(0);
            videoDateSelected = true;

        } else {
            presenter.handleConversationClick(item);
            onConversationOpened(item);
        }
    }

}
