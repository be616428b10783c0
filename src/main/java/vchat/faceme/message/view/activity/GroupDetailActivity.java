/*
 * Shows one group's details (avatar, name, member preview, do-not-disturb switch) and lets the
 * user rename, share or leave it. initView reads the group id from the intent and asks the
 * presenter to load. The presenter answers through showGroupDetail, which fills the views and
 * caches the GroupChatInfo and mute state that later clicks rely on. Every reload, whether from
 * onResume or from a member, group-info or user-info event, goes through refreshGroupInfo. A
 * group-removal event or onGroupDismissed closes the screen, and the EventBus registration made in
 * initView is undone in onDestroy.
 */
package vchat.faceme.message.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.innotech.deercommon.utils.StatusBarUtil;
import com.kevin.core.imageloader.FaceImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.base.view.TitleBaseActivity;
import vchat.common.entity.TransmitResourceBean;
import vchat.common.event.GroupChatInfoChangeEvent;
import vchat.common.event.GroupChatInfoRemoveEvent;
import vchat.common.event.GroupChatMemberChangeEvent;
import vchat.common.event.GroupEnterMissUserEvent;
import vchat.common.event.UserInfoChangeEvent;
import vchat.common.manager.UserManager;
import vchat.common.model.GroupChatInfo;
import vchat.common.mvp.ExecPresenter;
import vchat.common.util.AvatarGenerator;
import vchat.common.widget.CommonToast;
import vchat.common.widget.dialog.TipsDialog;
import vchat.faceme.message.R;
import vchat.faceme.message.R2;
import vchat.faceme.message.bean.MemberInfo;
import vchat.faceme.message.contract.GroupDetailContract;
import vchat.faceme.message.presenter.GroupDetailPresenter;
import vchat.faceme.message.view.widget.ItemMembers;
import vchat.faceme.message.widget.ExitFromGroupDialog;

@Route(path = "/message/group_detail")
public class GroupDetailActivity
        extends TitleBaseActivity<GroupDetailPresenter> implements GroupDetailContract.View {

	@BindView(R2.id.image)
	FaceImageView image;
	@BindView(R2.id.name)
	TextView name;
	@BindView(R2.id.iv_edit_name)
	ImageView ivEditName;
	@BindView(R2.id.ll_name)
	LinearLayout llName;
	@BindView(R2.id.members)
	ItemMembers members;
	@BindView(R2.id.mute_image)
	SwitchCompat muteImage;
	@BindView(R2.id.delete_remove)
	TextView deleteRemove;

	/**
	 * Read from the "group_chat_groupid" extra and 0 when absent; every event filter and presenter
	 * call on this screen uses it.
	 */
	private long groupId;
	/**
	 * Last mute state the screen knows of; onMuteChanged compares the switch against it so that
	 * only a real change reaches the presenter.
	 */
	private boolean muted = false;
	/**
	 * Null until the first showGroupDetail; the rename and exit handlers read it.
	 */
	private GroupChatInfo groupInfo;

	@Override
	protected int getStatusBarColor() {
		StatusBarUtil.setLightStatusBar(this);
		return R.color.common_white;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_group_detail;
	}

	@Override
	public void initView(Bundle savedInstanceState) {
		ButterKnife.bind(this);
		// Registered before any load so the subscribers below receive events; onDestroy
		// unregisters.
		EventBus.getDefault().register(this);

		getIntent().getStringExtra("targetId");
		groupId = getIntent().getLongExtra("group_chat_groupid", 0);
		getTitleBar().setTitle(getString(R.string.group_chat_info));

		// The listener is attached before the first load, so every later setChecked passes through
		// onMuteChanged.
		muteImage.setOnCheckedChangeListener((this::onMuteChanged));

		refreshGroupInfo();
	}

	@Override
	@Nullable
	protected GroupDetailPresenter createPresenter() {
		return new GroupDetailPresenter();
	}

	@Override
	public void showGroupDetail(GroupChatInfo groupChatInfo, List<MemberInfo> memberInfoList) {
		// A null group or member list leaves the screen as it was.
		if (groupChatInfo == null || memberInfoList == null) {
			return;
		}

		// A full copy is taken before the trimming below, which clears elements from the very list
		// the presenter passed in.
		List<MemberInfo> beforeRemoveList = new ArrayList<>();
		beforeRemoveList.addAll(memberInfoList);
		int originSize = memberInfoList.size();
		groupInfo = groupChatInfo;
		// muted is set before setChecked, so the listener fired by setChecked sees no change and
		// does not call setGroupDoNotDisturb again.
		muted = groupChatInfo.isMuted();
		muteImage.setChecked(muted);
		AvatarGenerator.loadGroupAvatar(this, image, groupChatInfo);
		name.setText(groupChatInfo.getDisplayName());

		getTitleBar().setRightImage1(R.mipmap.message_share_group);
		getTitleBar().setRightImage1ClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TransmitResourceBean transmitResourceBean =
						new TransmitResourceBean(new TransmitResourceBean.LocalResource(groupId));

				Postcard postcard = ARouter.getInstance().build("/contacts/search/transmit");

				postcard.withParcelable("key_resource_bean", transmitResourceBean);
				postcard.navigation(v.getContext());
			}
		});

		getTitleBar().setTitle(groupChatInfo.getDisplayName());
		getTitleBar().getLeftSecondTitle().setVisibility(View.VISIBLE);
		// Uses the size before trimming, so the count covers every member, not just the preview.
		getTitleBar().getLeftSecondTitle().setText("(" + memberInfoList.size() + ")");
		boolean fullyShown;
		// A missing current user is handled as a non-owner. Non-owners see up to 9 members plus a
		// MemberInfo(1) entry. The owner sees up to 8 plus MemberInfo(1), and also MemberInfo(2)
		// when the group has more than one member.
		if (UserManager.getInstance().getUser() == null
				|| groupChatInfo.getOwnerId() != UserManager.getInstance().getUser().userId) {
			//加入的组 不能编辑名称
			llName.setEnabled(false);
			ivEditName.setVisibility(View.GONE);

			if (originSize <= 9) {
				fullyShown = true;
			} else {
				// Example: a non-owner in a group of 12 keeps indices 0 to 8, then one appended
				// entry gives 10 items and fullyShown false; with 5 members nothing is cut, giving
				// 6 items and fullyShown true.
				memberInfoList.subList(9, originSize).clear();
				fullyShown = false;
			}

			memberInfoList.add(new MemberInfo(1));
			beforeRemoveList.add(new MemberInfo(1));
		} else {
			if (originSize <= 8) {
				fullyShown = true;
			} else {
				fullyShown = false;
				// Example: an owner with 12 members keeps 8, and two appended entries give 10
				// items, while beforeRemoveList holds 12 plus the same two.
				memberInfoList.subList(8, originSize).clear();
			}

			memberInfoList.add(new MemberInfo(1));
			beforeRemoveList.add(new MemberInfo(1));

			// When the owner is the only member, MemberInfo(2) is not added.
			if (originSize > 1) {
				memberInfoList.add(new MemberInfo(2));
				beforeRemoveList.add(new MemberInfo(2));
			}
		}

		// setMemberList receives the untrimmed list with the appended entries, and setData
		// receives the trimmed preview.
		members.setGroupId(groupChatInfo.getGroupId());
		members.setMoreVisible(fullyShown);
		members.setMemberList(beforeRemoveList);
		members.setData(memberInfoList);
	}

	@Override
	public void onGroupDismissed() {
		finish();
	}

	@Override
	public void onGroupUpdated() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the rename screen, request code 0x01 as started in onViewClicked, are
		// handled; a non-OK result leaves the name unchanged.
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == 0x01) {
				String key = data.getStringExtra("key");
				// The "key" extra carries the new name, and the label is set right away rather
				// than waiting for the next load.
				presenter.updateGroupName(groupInfo.getGroupId(), key);
				name.setText(key);
				CommonToast.show(getString(R.string.modified));
			}
		}
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(GroupChatMemberChangeEvent event) {
		// Member changes come as a map keyed by group id; changes to other groups are ignored.
		if (event.getMemberChanges().containsKey(groupId)) {
			refreshGroupInfo();
		}
	}

	private void refreshGroupInfo() {
		presenter.loadGroupInfo(groupId);
	}

	@OnClick({R2.id.ll_name, R2.id.delete_remove})
	public void onViewClicked(View view) {
		int id = view.getId();
		// ll_name is disabled for non-owners in showGroupDetail, so this branch serves the owner;
		// the current name is passed as the "key" extra to ChangeGroupNameActivity.
		if (id == R.id.ll_name) {
			startActivityForResult(new Intent(this, ChangeGroupNameActivity.class)
					.putExtra("key", groupInfo.getName()), 0x01);
		} else if (id == R.id.delete_remove) {
			ExitFromGroupDialog exitFromGroupDialog = new ExitFromGroupDialog(this);
			exitFromGroupDialog.showWithOptions(false, false);
			exitFromGroupDialog.setLeaveListener(v -> onExitConfirmed(exitFromGroupDialog, v)); // 设置退出监听。
		}
	}

	private void onMuteChanged(CompoundButton buttonView, boolean isChecked) {
		// Skips the presenter when the switch was set from code to the value already held, as in
		// showGroupDetail.
		if (muted != isChecked) {
			presenter.setGroupDoNotDisturb(groupId, isChecked);
		}

		muted = isChecked;
	}

	private void onExitConfirmed(ExitFromGroupDialog exitFromGroupDialog, View view) {
		// This method does not finish the screen; that happens in onGroupDismissed or on a
		// GroupChatInfoRemoveEvent naming this group.
		presenter.quitGroup(groupInfo.getGroupId());
		exitFromGroupDialog.dismiss();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(GroupChatInfoRemoveEvent event) {
		if (event.getGroupIds().contains(groupId)) {
			finish();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(GroupChatInfoChangeEvent event) {
		if (event.getGroupIds().contains(groupId)) {
			refreshGroupInfo();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the screen returns to the foreground, which also shows a name changed
		// on ChangeGroupNameActivity.
		refreshGroupInfo();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(GroupEnterMissUserEvent event) {
		// Shown only for this group's id, as a non-cancelable notice with no title and no confirm
		// action.
		if (event.getGroupId() == groupId) {
			TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
			builder.setTitle(null);
			builder.setCancelable(false);
			builder.setContent(R.string.invite_user_to_group_miss_some);
			builder.setConfirmListener(null);
			builder.build(this).show();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(UserInfoChangeEvent event) {
		// Not filtered by group: any user-info change reloads this screen.
		refreshGroupInfo();
	}
}
