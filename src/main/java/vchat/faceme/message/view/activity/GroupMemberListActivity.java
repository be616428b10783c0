/*
 * Shows every member of a group in a five-column grid. initView first displays the list passed in
 * the "group_members" extra, then asks the presenter to reload. showGroupMembers then replaces the
 * contents with the full member list plus the same trailing MemberInfo(1) or (2) entries the
 * detail screen adds, chosen by whether the current user owns the group. Member-change and
 * user-info events reload the list, and removal of the group closes the screen.
 */
package vchat.faceme.message.view.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.innotech.deercommon.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.base.view.TitleBaseActivity;
import vchat.common.event.GroupChatInfoRemoveEvent;
import vchat.common.event.GroupChatMemberChangeEvent;
import vchat.common.event.UserInfoChangeEvent;
import vchat.common.manager.UserManager;
import vchat.common.model.GroupChatInfo;
import vchat.common.mvp.ExecPresenter;
import vchat.faceme.message.R;
import vchat.faceme.message.R2;
import vchat.faceme.message.bean.MemberInfo;
import vchat.faceme.message.contract.GroupMemberContract;
import vchat.faceme.message.presenter.GroupMemberPresenter;
import vchat.faceme.message.view.adapter.GroupMembersAdapter;

@Route(path = "/message/group_member")
public class GroupMemberListActivity
		extends TitleBaseActivity<GroupMemberPresenter> implements GroupMemberContract.View {

    @BindView(R2.id.recyclerView)
    RecyclerView recyclerView;

	private GroupMembersAdapter adapter;

    private long groupId;
    /**
     * Backing list given to the adapter in initView; later updates refill this same object and
     * then call notifyDataSetChanged.
     */
    private List<MemberInfo> members = new ArrayList<>();

    @Override
    protected int getStatusBarColor() {
		StatusBarUtil.setLightStatusBar(this);
		return R.color.common_white;
	}

    @Override
    protected int getLayoutId() {
		return R.layout.activity_group_member_list;
	}

    @Override
    public void initView(Bundle savedInstanceState) {
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        GridLayoutManager layoutManager=new GridLayoutManager(this,5);
        recyclerView.setLayoutManager(layoutManager);
        groupId = getIntent().getLongExtra("group_chat_groupid", 0);
        members = (List<MemberInfo>) getIntent().getSerializableExtra("group_members");
		getTitleBar().setTitle(getString(R.string.members));

		//显示(total)
        if (members != null && !members.isEmpty()) {
            // Counts how many of the last two entries have a non-zero type so the title leaves
            // them out. Example: 6 members followed by two appended entries make 8 items, count 2,
            // and the title reads "(6)".
            int count = 0;
            for (int i = 0; i < Math.min(2, members.size()); i++) {
                if (members.get(members.size() - 1 - i).type != 0) {
                    count++;
                }
            }

            getTitleBar().getLeftSecondTitle().setVisibility(View.VISIBLE);
            getTitleBar().getLeftSecondTitle().setText("(" + (members.size() - count) + ")");
        }
        adapter=new GroupMembersAdapter(members);
        // The adapter gets the group id again from the intent, the same value as groupId.
        adapter.setGroupId(getIntent().getLongExtra("group_chat_groupid", 0));
		adapter.setShowAllMembers(true);
        recyclerView.setAdapter(adapter);
        // The intent's list shows at once, and this load replaces it with fresh data.
        presenter.loadGroupMembers(groupId);
    }

    @Override
    @Nullable
    protected GroupMemberPresenter createPresenter() {
        return new GroupMemberPresenter();
    }

    @Override
    public void showGroupMembers(GroupChatInfo groupChatInfo, List<MemberInfo> memberInfoList) {
        if (groupChatInfo == null || memberInfoList == null) {
            return;
        }

        members.clear();
        List<MemberInfo> beforeRemoveList = new ArrayList<>();
        // Unlike the detail screen, nothing is trimmed: every member is kept and only the trailing
        // entries are added.
        beforeRemoveList.addAll(memberInfoList);
        int originSize = memberInfoList.size();

        getTitleBar().setTitle(groupChatInfo.getDisplayName());
        getTitleBar().getLeftSecondTitle().setVisibility(View.VISIBLE);
        // Taken before the trailing entries are added, so the count covers members only.
        getTitleBar().getLeftSecondTitle().setText("(" + memberInfoList.size() + ")");

        // A missing current user counts as a non-owner and gets only MemberInfo(1). The owner also
        // gets MemberInfo(2) when there is more than one member.
        if (UserManager.getInstance().getUser() == null || groupChatInfo.getOwnerId() != UserManager.getInstance().getUser().userId) {
            beforeRemoveList.add(new MemberInfo(1));
        } else {
            beforeRemoveList.add(new MemberInfo(1));
            if (originSize > 1) {
                beforeRemoveList.add(new MemberInfo(2));
            }
        }
        members.clear();
        // Refills the list in place instead of assigning a new one, keeping the object the adapter
        // was built with.
        members.addAll(beforeRemoveList);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GroupChatMemberChangeEvent event) {
        // The change map is keyed by group id, so changes to other groups are ignored.
        if (event.getMemberChanges().containsKey(groupId)) {
            presenter.loadGroupMembers(groupId);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GroupChatInfoRemoveEvent event) {
        if (event.getGroupIds().contains(groupId)) {
            finish();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UserInfoChangeEvent event) {
        // Reloads on any user-info change, whatever the group.
        presenter.loadGroupMembers(groupId);
    }
}
