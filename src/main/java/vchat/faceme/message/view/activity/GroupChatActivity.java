/*
 * Lists the user's group chats, with entries to create a group and to browse recommended groups.
 * The RecyclerView adapter shares the groupChatInfos list, so each result from the presenter
 * replaces that list's contents in place before the adapter is notified. The group list is
 * reloaded on every onResume and on each group or user change event. Tapping the recommended entry
 * clears its unread badge and asks for recommended groups. The answer opens either the
 * recommended-group screen or the interest picker, depending on which data comes back.
 */
package vchat.faceme.message.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.innotech.deercommon.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.base.view.TitleBaseActivity;
import vchat.common.entity.response.RecommendGroup;
import vchat.common.entity.response.RecommendGroupResponse;
import vchat.common.entity.response.TagLabel;
import vchat.common.event.GroupChatInfoChangeEvent;
import vchat.common.event.GroupChatInfoCreateEvent;
import vchat.common.event.GroupChatInfoRemoveEvent;
import vchat.common.event.GroupChatMemberChangeEvent;
import vchat.common.event.UserInfoChangeEvent;
import vchat.common.model.GroupChatInfo;
import vchat.common.mvp.ExecPresenter;
import vchat.common.widget.UnreadTextView;
import vchat.faceme.message.R;
import vchat.faceme.message.R2;
import vchat.faceme.message.contract.GroupChatContract;
import vchat.faceme.message.presenter.GroupChatPresenter;
import vchat.faceme.message.view.adapter.GroupAdapter;

/**
 * 群聊列表入口
 */
@Route(path = "/message/group_chat")
public class GroupChatActivity extends TitleBaseActivity<GroupChatPresenter> implements GroupChatContract.View {

    @Nullable
    @Override
    protected GroupChatPresenter createPresenter() {
        return new GroupChatPresenter();
    }

    @BindView(R2.id.myGroupRecycler)
    RecyclerView myGroupRecycler;

    @BindView(R2.id.unreadTextView)
    UnreadTextView unreadTextView;

    @BindView(R2.id.tvMyGroups)
    TextView tvMyGroup;

    private GroupAdapter adapter;

    private List<RecommendGroup> recommendGroups = new ArrayList<>();
    /**
     * The adapter holds this same list, so it must be changed in place; assigning a new list would
     * leave the adapter showing stale rows.
     */
    private List<GroupChatInfo> groupChatInfos = new ArrayList<>();

    private void setupRecycler() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        myGroupRecycler.setLayoutManager(linearLayoutManager);
        // The adapter receives the list itself, so positions in click callbacks index
        // groupChatInfos directly.
        adapter = new GroupAdapter(groupChatInfos);
        myGroupRecycler.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter, view, position) -> openGroupConversation(adapter, view, position));
    }

    private void openGroupConversation(BaseQuickAdapter adapter, View view, int position) {
        Postcard postcard = ARouter.getInstance().build("/message/groupconversation/detail");
        // Passes the group's RongYun id as targetId, which is the extra GroupConversationActivity
        // reads first.
        postcard.withString("targetId", groupChatInfos.get(position).getRongyunGroupId());
        postcard.navigation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so groups created, left or renamed on other screens show up on
        // return.
        presenter.loadGroupChats();
    }

    @Override
    protected int getStatusBarColor() {
        // Switches the status bar to light mode as a side effect, because the bar is white.
        StatusBarUtil.setLightMode(this);
        return R.color.common_white;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_chat;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        ButterKnife.bind(this);
        // Registered here and unregistered in onDestroy; the subscribers below all reload the
        // group list.
        EventBus.getDefault().register(this);
        getTitleBar().setLeftTitle("Group Chat");
        setupRecycler();
        // Fills the unread badge through onGroupCountLoaded; loadRecommendInfo answers through
        // showRecommendGroups.
        presenter.loadUnreadCount();
        presenter.loadRecommendInfo();
    }

    @Override
    public void showRecommendGroups(RecommendGroupResponse response) {
        // The recommended entry is shown only when the response carries card_info; a null response
        // or a missing card_info hides it.
        if (response != null) {
            if (null != response.card_info) {
                findViewById(R.id.recommend_group).setVisibility(View.VISIBLE);
                return;
            }
        }
        findViewById(R.id.recommend_group).setVisibility(View.GONE);
    }

    @Override
    public void showGroupChats(List<GroupChatInfo> infoList) {
        // A null list keeps the current rows. An empty list clears the rows and hides the "my
        // groups" header.
        if (infoList != null) {
            this.groupChatInfos.clear();
            this.groupChatInfos.addAll(infoList);
            if (infoList.isEmpty()) {
                tvMyGroup.setVisibility(View.GONE);
            } else {
                tvMyGroup.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showMoreRecommendGroups(RecommendGroupResponse response) {
        if (null != response) {
            // Any non-null response hides the badge. Groups win over tags; with neither present,
            // nothing opens.
            unreadTextView.setVisibility(View.INVISIBLE);
            List<RecommendGroup> groups = response.groups;
            if (groups != null && !groups.isEmpty()) {
                startActivity(new Intent(this, GroupRecommendActivity.class));
                return;
            }
            List<TagLabel> tags = response.tags;
            if (tags != null && !tags.isEmpty()) {
                openInterest(response.tags);
                return;
            }
        }
    }

    private void openInterest(List<TagLabel> tagLabels) {
        // createIntent takes an ArrayList, so the tag list is cast before it is passed on.
        startActivity(InterestActivity.createIntent(this, (ArrayList<TagLabel>) tagLabels));
    }

    @OnClick({R2.id.create_group, R2.id.recommend_group})
    public void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.create_group) {//创建群聊
            Postcard postcard = ARouter.getInstance().build("/contacts/group/chat/option");
            // The create screen opens with option 1.
            postcard.withInt("group_chat_option", 1);
            postcard.navigation();
        } else if (id == R.id.recommend_group) {//推荐群聊
            // Clears the badge on the server side first; the recommended groups then arrive in
            // showMoreRecommendGroups.
            presenter.clearRecommendUnread();
            presenter.loadRecommendGroups();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateEvent(GroupChatInfoCreateEvent event) {
        // Every group or user change below triggers a full list reload rather than a targeted
        // update.
        presenter.loadGroupChats();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UserInfoChangeEvent event) {
        presenter.loadGroupChats();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GroupChatInfoRemoveEvent event) {
        presenter.loadGroupChats();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GroupChatInfoChangeEvent event) {
        presenter.loadGroupChats();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GroupChatMemberChangeEvent event) {
        presenter.loadGroupChats();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so no event reaches the views while they are torn
        // down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    @Override
    public void onGroupCountLoaded(int count) {
        // Shows the presenter's count of unread recommendations in the badge.
        unreadTextView.setNumber(count);
    }
}
