/*
 * Lists recommended groups for a set of tag ids and lets the user join one or open its
 * conversation. initView reads the tag ids from the intent, sets up the adapter over
 * recommendGroups and asks the presenter for matching groups. showRecommendList fills the list.
 * onGroupJoined marks the joined group, so its join button next opens the chat instead of joining
 * again.
 */
package vchat.faceme.message.view.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.innotech.deercommon.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

import vchat.common.base.view.TitleBaseActivity;
import vchat.common.entity.response.RecommendGroup;
import vchat.common.mvp.ExecPresenter;
import vchat.faceme.message.R;
import vchat.faceme.message.R2;
import vchat.faceme.message.contract.GroupRecommendContract;
import vchat.faceme.message.presenter.GroupRecommendPresenter;
import vchat.faceme.message.view.adapter.RecommendGroupAdapter;

public class GroupRecommendActivity
		extends TitleBaseActivity<GroupRecommendPresenter> implements GroupRecommendContract.View {

    @BindView(R2.id.recyclerView)
    RecyclerView recyclerView;

    /**
     * Shared with the adapter and changed in place, so notifyDataSetChanged is enough for the
     * adapter to see updates.
     */
    private List<RecommendGroup> recommendGroups = new ArrayList<>();
    private RecommendGroupAdapter adapter;

	@Override
	protected int getStatusBarColor() {
		StatusBarUtil.setLightStatusBar(this);
		return R.color.common_white;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_group_recommend;
	}

	@Override
	public void initView(Bundle savedInstanceState) {
		getTitleBar().setTitle("Group Recommended");
		LinearLayoutManager manager = new LinearLayoutManager(this);
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(manager);
		adapter = new RecommendGroupAdapter(recommendGroups);
		adapter.setOnItemChildClickListener((adapter1, view, position) -> onJoinClicked(adapter1, view, position));
		adapter.setOnItemClickListener((adapter1, view, position) -> onItemClicked(adapter1, view, position));
		recyclerView.setAdapter(adapter);

		// Here the extra named "group_chat_groupid" carries the tag ids chosen on
		// InterestActivity; a missing extra becomes an empty array.
		ArrayList<Integer> groupIds = getIntent().getIntegerArrayListExtra("group_chat_groupid");
		Integer[] tagIds = groupIds == null ? new Integer[0] : (Integer[]) groupIds.toArray(new Integer[0]);

		presenter.loadGroupsByTags(tagIds);
	}

	@Override
	@Nullable
	protected GroupRecommendPresenter createPresenter() {
		return new GroupRecommendPresenter();
	}

	@Override
	public void showRecommendList(List<RecommendGroup> recommendGroups) {
		// Replaces the whole list with the presenter's result.
		this.recommendGroups.clear();
		this.recommendGroups.addAll(recommendGroups);
		adapter.notifyDataSetChanged();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ButterKnife.bind(this);
	}

	private void onJoinClicked(BaseQuickAdapter adapter, View view, int position) {
		int id = view.getId();
		// Only the join button inside a row is handled. An entry with isIn equal to 1 and group
		// info opens its conversation, with getRongyunGroupId passed as "targetId"; otherwise the
		// presenter is asked to join by the numeric group id.
		if (id == R.id.join) {
			if (recommendGroups != null && recommendGroups.get(position) != null
					&& recommendGroups.get(position).getIsIn() == 1
					&& recommendGroups.get(position).getGroupInfo() != null) {
				Postcard postcard = ARouter.getInstance().build("/message/groupconversation/detail");
				postcard.withString("targetId", recommendGroups.get(position).getGroupInfo().getRongyunGroupId());
				postcard.navigation();
			} else if (recommendGroups != null && recommendGroups.get(position) != null
					&& recommendGroups.get(position).getGroupInfo() != null) {
				// Entries without group info have no group id to join, so they are skipped.
				presenter.joinRecommendGroup(recommendGroups.get(position).getGroupInfo().getGroupId());
			}
		}
	}

	private void onItemClicked(BaseQuickAdapter adapter, View view, int position) {
		// Tapping the row itself only navigates for groups the user is already in; other taps do
		// nothing.
		if (recommendGroups != null && recommendGroups.get(position) != null
				&& recommendGroups.get(position).getIsIn() == 1 && recommendGroups.get(position).getGroupInfo() != null) {
			Postcard postcard = ARouter.getInstance().build("/message/groupconversation/detail");
			postcard.withString("targetId", recommendGroups.get(position).getGroupInfo().getRongyunGroupId());
			postcard.navigation();
		}
	}

	@Override
	public void onGroupJoined(long groupId) {
		// Every entry whose group id matches is marked isIn = 1. Example: after joining group 42,
		// that row flips, and the next tap on its join button opens the conversation.
		for (int i = 0; i < recommendGroups.size(); i++) {
			if (recommendGroups.get(i) != null && recommendGroups.get(i).getGroupInfo() != null
					&& recommendGroups.get(i).getGroupInfo().getGroupId() == groupId) {
				recommendGroups.get(i).setIsIn(1);
			}
		}

		adapter.notifyDataSetChanged();
	}
}
