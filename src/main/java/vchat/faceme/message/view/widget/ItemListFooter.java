/*
 * Footer with two sections: a horizontal list of conversations and a vertical list of recommended
 * groups, each shown in its own layout. Tapping a conversation opens its detail screen, updates
 * the user's recommend state and drops the item; tapping its close child tells the DeleteListener
 * and drops it. Recommended groups are requested once in the background when the view is built. A
 * group's join child either opens the group chat or sends a join request off the main thread and
 * removes the group on success. A section's layout is hidden when its list empties through these
 * paths.
 */
package vchat.faceme.message.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import vchat.common.entity.response.RecommendGroup;
import vchat.common.entity.response.RecommendGroupResponse;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.provider.ProviderFactory;
import vchat.common.widget.CommonToast;
import vchat.faceme.message.R;
import vchat.faceme.message.R2;
import vchat.faceme.message.view.adapter.FriendAdapter;
import vchat.faceme.message.view.adapter.RecommendGroupAdapter;

public class ItemListFooter extends LinearLayout {
    @BindView(R2.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R2.id.recommend_recycler)
    RecyclerView recommendRecycler;
    @BindView(R2.id.layout_friend)
    LinearLayout layoutFriend;
    @BindView(R2.id.layout_group)
    LinearLayout layoutGroup;
    /**
     * Backing list shared with friendAdapter; edits go through removeConversation so the adapter
     * is told the same index that was removed.
     */
    private List<DisplayConversation> conversations = new ArrayList<>();
    /**
     * Handed to recommendGroupAdapter at init and only changed in place (clear, addAll, remove),
     * never reassigned, so the adapter keeps seeing the live list.
     */
    private List<RecommendGroup> recommendGroups = new ArrayList<>();
    private FriendAdapter friendAdapter;
    private RecommendGroupAdapter recommendGroupAdapter;
    /**
     * Optional; when null, closing a conversation still removes it from the footer.
     */
    private DeleteListener deleteListener;

    /**
     * All three constructors end in initView, so views are bound and the group request is sent
     * however the view is created.
     */
    public ItemListFooter(Context context) {
        super(context);
        initView(context);
    }

    public ItemListFooter(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ItemListFooter(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Callers check the bounds first; the adapter is notified at the exact index so its animation
     * matches. Once the list empties the friend section is hidden.
     */
    private void removeConversation(int position) {
        conversations.remove(position);
        friendAdapter.notifyItemRemoved(position);
        if (conversations.isEmpty()) {
            layoutFriend.setVisibility(GONE);
        }
    }


    private void initView(Context context) {
        inflate(context, R.layout.conversation_footer, this);
        // Binding must follow inflation; the annotated RecyclerView and layout fields are null
        // until this runs.
        ButterKnife.bind(this);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        // The adapter wraps this same list instance, which is why removals edit conversations
        // directly and then notify.
        friendAdapter = new FriendAdapter(conversations);
        friendAdapter.openLoadAnimation();
        friendAdapter.setOnItemChildClickListener((adapter, view, position) -> onFriendChildClick(adapter, view, position));
        friendAdapter.setOnItemClickListener((adapter, view, position) -> onFriendItemClick(adapter, view, position));

        recyclerView.setAdapter(friendAdapter);
        LinearLayoutManager manager1 = new LinearLayoutManager(context);
        manager1.setOrientation(RecyclerView.VERTICAL);
        recommendRecycler.setLayoutManager(manager1);
        recommendGroupAdapter = new RecommendGroupAdapter(recommendGroups);
        recommendGroupAdapter.setOnItemChildClickListener((a, v, p) -> onRecommendChildClick(a, v, p));
        recommendRecycler.setAdapter(recommendGroupAdapter);
        // Sent during construction; the section stays as inflated until onSuccess arrives.
        getRecommendGroup();

    }

    /**
     * Only the close child acts, and stale or out-of-range positions or null entries are ignored.
     * The listener receives the conversation before removal, because removing shifts later items
     * down and the index would then point elsewhere.
     */
    private void onFriendChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (conversations != null && conversations.size() > position && position >= 0 && conversations.get(position) != null) {
            if (view.getId() == R.id.close) {
                if(deleteListener != null) {
                    deleteListener.onDelete(conversations.get(position));
                }
                removeConversation(position);
            }
        }
    }


    /**
     * Opens the conversation detail for the tapped item's target id with needautoaddfriend set to
     * true, updates its user's recommend state, then removes the item from the footer. A position
     * outside the list or a null entry does nothing.
     */
    private void onFriendItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (conversations != null && conversations.size() > position && position >= 0 && conversations.get(position) != null) {
            DisplayConversation conversation = conversations.get(position);
            Postcard postcard = ARouter.getInstance().build("/message/conversation/detail");
            postcard.withString("targetId", conversation.getTargetId());
            postcard.withBoolean("needautoaddfriend", true);
            postcard.navigation();
            onConversationOpened(conversation);
            removeConversation(position);
        }
    }

    /**
     * Only a non-null response changes the view: a non-empty groups list replaces the current
     * items and shows the section, a null or empty one hides it. A null response or an error
     * leaves the section as it was.
     */
    private void getRecommendGroup() {
        RxTools2Kt.exec(new IExec<RecommendGroupResponse>() {
            @Override
            public RecommendGroupResponse doInBackground() throws Exception {
                return ProviderFactory.getInstance().getGroupChatProvider().getRecommendGroups(null, false);
            }

            @Override
            public void onSuccess(RecommendGroupResponse response) {
                if (response != null) {
                    if (response.groups != null && !response.groups.isEmpty()) {
                        // Cleared and refilled in place so the adapter's list reference stays
                        // valid.
                        recommendGroups.clear();
                        recommendGroups.addAll(response.groups);
                        recommendGroupAdapter.notifyDataSetChanged();
                        layoutGroup.setVisibility(VISIBLE);
                    } else {
                        layoutGroup.setVisibility(GONE);
                    }
                }
            }

            @Override
            public void onError(@NotNull LocaleException e) {

            }
        });
    }

    /**
     * item 内部点击
     */
    private void onRecommendChildClick(BaseQuickAdapter adapter, View view, int position) {

        // Only the join child acts. A group with isIn equal to 1 and group info is opened by its
        // rongyun id; any other group goes to a background join by its groupId. For example, a
        // group whose isIn is 0 is joined, not opened.
        if (view.getId() == R.id.join) {
            // A position at or past the end skips both branches and falls through to a full
            // adapter refresh.
            if (recommendGroups != null && recommendGroups.size() > position) {

                if (recommendGroups != null && recommendGroups.get(position) != null && recommendGroups.get(position).getIsIn() == 1 && recommendGroups.get(position).getGroupInfo() != null) {
                    Postcard postcard = ARouter.getInstance().build("/message/groupconversation/detail");
                    postcard.withString("targetId", recommendGroups.get(position).getGroupInfo().getRongyunGroupId());
                    postcard.navigation();
                } else {
                    final RecommendGroup group = recommendGroups.get(position);
                    RxTools2Kt.exec(new IExec<Object>() {
                        @Override
                        public Object doInBackground() throws Exception {
                            // Runs off the main thread on the group taken at click time, so a
                            // removal in between cannot point at a different group.
                            ProviderFactory.getInstance().getGroupChatProvider().joinGroup(null, group.getGroupInfo().getGroupId());
                            return null;
                        }

                        @Override
                        public void onSuccess(Object o) {
                            // The joined group is removed by identity, so a shrunk list cannot
                            // lose a different group.
                            if (recommendGroups != null && recommendGroups.remove(group)) {
                                recommendGroupAdapter.notifyDataSetChanged();
                                if (recommendGroups.isEmpty()) {
                                    layoutGroup.setVisibility(GONE);
                                }
                            }
                        }

                        @Override
                        public void onError(@NotNull LocaleException e) {
                            // Shows the error's message; the group stays in the list, so it can be
                            // tapped again.
                            CommonToast.show(e.getMessage());
                        }
                    });
                }
            } else {
                // Redraws the list from its current contents when the tapped position no longer
                // fits it.
                recommendGroupAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Passes the value 4 to the friend provider for this conversation's user; conversations with
     * no user are skipped.
     */
    private void onConversationOpened(DisplayConversation conversation) {
        UserBase user = conversation.getConversationUser();
        if (user != null) {
            ProviderFactory.getInstance().getFriendProvider().updateRecommendState(user.getUserId(), 4);
        }
    }

    /**
     * Based on list sizes, not on section visibility; for example no conversations and 3 groups
     * gives true.
     */
    public boolean getShown() {
        return conversations.size() > 0 || recommendGroups.size() > 0;
    }

    public void setOnDeleteListener(DeleteListener listener) {
        this.deleteListener = listener;
    }
    /**
     * Receives the conversation just before the footer removes it after a close tap.
     */
    public interface DeleteListener{
        void onDelete(DisplayConversation conversation);
    }
}
