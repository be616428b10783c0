/*
 * Shows the list of incoming friend invites and a switch for automatic friending. onCreate sets up
 * the list and asks the presenter to load both the invites and the current notification settings.
 * The presenter answers through showInvites, showNotificationInfo, refreshList, revertSwitch and
 * onClose. Tapping a row opens the user's detail, tapping its button accepts, and a long press
 * offers a delete popup. Both the title-bar back arrow and the system back key ask the presenter
 * to clear unread invites, and the screen finishes only when the presenter then calls onClose.
 */
package vchat.contacts.addfriend;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.innotech.deercommon.ui.EmptyView;
import com.kevin.core.app.KlCore;
import com.kevin.core.utils.DensityUtil;

import java.util.List;

import vchat.common.entity.response.NotificationResponse;
import vchat.common.greendao.invitefriend.InviteFriendBean;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.widget.ContactTitleBar;
import vchat.common.widget.UserAvatarView;
import vchat.common.widget.UserNameView;
import vchat.common.widget.dialog.TipsNormalDialog;
import vchat.common.widget.popupwindow.AlphaPopupWindow;
import vchat.contacts.R;

@Route(path = "/contacts/newfriendlist")
public class InviteFriendsActivity extends ForegroundActivity<InviteFriendsPresenter> implements InviteFriendsContract.View {
    /**
     * Shows the server's auto-friend setting once showNotificationInfo runs, and revertSwitch
     * flips it back after a failed save.
     */
    private Switch autoFriendSwitch;
    private ContactTitleBar titleBar;

    @Nullable
    @Override
    protected InviteFriendsPresenter createPresenter() {
        return new InviteFriendsPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_activity_friend_request);
        autoFriendSwitch = findViewById(R.id.action_switch);
        titleBar = findViewById(R.id.title_bar);
        titleBar.getToolbar().getLeftImage().setOnClickListener(v -> onBackClick(v));
        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // The adapter field's initializer runs before onCreate, so it is set by the time it is
        // attached here.
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Results arrive later through showInvites; the listeners and empty view set up below are
        // already in place by then.
        presenter.loadInvites();
        adapter.setOnItemClickListener((adapter, view, position) -> onItemClick(adapter, view, position));
        adapter.setOnItemChildClickListener((adapter, view, position) -> onItemChildClick(adapter, view, position));
        adapter.setOnItemLongClickListener((adapter, view, position) -> onItemLongClick(adapter, view, position));
        EmptyView emptyView = new EmptyView(this);
        emptyView.setImageResource(R.mipmap.message_empty_icon);
        emptyView.setHintText(getString(R.string.contacts_invite_edit_empty));
        emptyView.setMarginTop(130);
        // The adapter shows this view in place of rows while its data is empty.
        adapter.setEmptyView(emptyView);
        presenter.loadNotificationInfo();
        autoFriendSwitch.setOnClickListener(v -> onSwitchClick(v));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        presenter.openUserDetail(position);
    }

    @Override
    public void onAutoFriendSaved() {
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // The presenter accepts only an invite still in the APPLY state, and marks the row read
        // either way.
        presenter.acceptInvite(position, this);
    }

    private boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        showDeletePopup(view, position);
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    private void onBackClick(View view) {
        // Does not finish here; the presenter calls onClose after clearing, whether the clear
        // succeeds or fails.
        presenter.clearInvites();
    }

    /**
     * The switch has already toggled when this runs. Turning it off is saved immediately; turning
     * it on waits for the dialog, and cancelling it (back or a tap outside) turns the switch back
     * off without saving it.
     */
    private void onSwitchClick(View view) {
        if (!autoFriendSwitch.isChecked()) {
            presenter.setAutoFriend(autoFriendSwitch.isChecked());
        } else {
            String tip = getString(R.string.after_open_the_switch);
            TipsNormalDialog dialog = new TipsNormalDialog(InviteFriendsActivity.this, tip);
            dialog.setListener(new TipsNormalDialog.Listener() {
                @Override
                public void onConfirm() {
                    // Reads the switch at confirm time, which is still checked here.
                    presenter.setAutoFriend(autoFriendSwitch.isChecked());
                }

                @Override
                public void cancel() {
                    autoFriendSwitch.setChecked(false);
                }
            });
            dialog.setOnCancelListener(d -> autoFriendSwitch.setChecked(false));
            dialog.show();
        }
    }

    /**
     * Binds one invite per row: the background marks unread rows, the avatar and name come from
     * the contact, and the button either accepts the invite or shows it as added.
     */
    private static class Adapter extends BaseQuickAdapter<InviteFriendBean, BaseViewHolder> {

        Adapter() {
            super(R.layout.contacts_invite_friend_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, InviteFriendBean item) {
            // isRead 0 marks an unread invite and gives it a faint tint; any other value gives
            // white.
            if (item.isRead == 0) {
                helper.setBackgroundColor(R.id.container, 0x0A6656F5);
            } else {
                helper.setBackgroundColor(R.id.container, 0xFFFFFFFF);
            }
            UserAvatarView headView = (UserAvatarView) helper.getView(R.id.unfriend_item_head);
            headView.setUser(item.getContactBean());
            final String unfriend_item_name;
            // With no contact, the name is empty, and that empty name is also used in the
            // description line below.
            if (item.getContactBean() != null) {
                unfriend_item_name = item.getContactBean().getShowRemarkName();
            } else {
                unfriend_item_name = "";
            }
            helper.setText(R.id.unfriend_item_name, unfriend_item_name);
            ((UserNameView) helper.getView(R.id.unfriend_item_name)).bindUser(item.getContactBean(), 0xFF212121);
            helper.setText(R.id.unfriend_item_phone, KlCore.getContext().getResources().getString(R.string.contacts_invite_friend_activity_des, unfriend_item_name));
            InviteFriendBean.InviteStatus status = item.getInviteStatusType();
            TextView btn = (TextView) helper.getView(R.id.btn);
            // Routes taps on the button to onItemChildClick, and from there to acceptInvite.
            helper.addOnClickListener(R.id.btn);
            // Only ACCEPT disables the button; every other status shows an enabled accept button.
            if (status == InviteFriendBean.InviteStatus.ACCEPT) {
                btn.setText(R.string.contacts_friend_request_list_item_btn_added);
                btn.setEnabled(false);
            } else {
                btn.setText(R.string.contacts_friend_request_list_item_btn_accept);
                btn.setEnabled(true);
            }
        }
    }

    private void showDeletePopup(View anchor, int adapterIndex) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View popup = inflater.inflate(R.layout.common_list_popup_delete, null);
        TextView mText = popup.findViewById(R.id.text);
        mText.setText(R.string.delete);
        int width = DensityUtil.dip2px(this, 295f);
        int height = DensityUtil.dip2px(this, 50f);
        // Centers the popup over the anchor: a 1080 px row with a 295 dp popup at density 3 (885
        // px) gives (1080 - 885) / 2 = 97 px.
        int xoff = (anchor.getWidth() - width) / 2;
        AlphaPopupWindow popupWindow = new AlphaPopupWindow(popup, width, height, xoff, -SizeUtils.dp2px(10f), Gravity.START);
        // The callback receives the index the popup reports, while adapterIndex stays fixed as the
        // row that was long-pressed.
        popupWindow.show(anchor, index -> onDeleteConfirmed(adapterIndex, popupWindow, index));
    }

    private void onDeleteConfirmed(int index, AlphaPopupWindow popupWindow, int which) {
        // 删除
        if (which == 0) {
            presenter.deleteInvite(index);
            popupWindow.dismiss();
        }
    }

    private Adapter adapter = new Adapter();

    @Override
    public void refreshList() {
        // The presenter edits beans and removes rows in its own list before calling this, so the
        // whole list is redrawn.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public void showInvites(List<InviteFriendBean> invites) {
        // Receives the presenter's inviteList, the same list that refreshInvites later edits
        // before calling refreshList.
        adapter.setNewData(invites);
    }

    @Override
    public void showNotificationInfo(NotificationResponse infoResponse) {
        // A null response leaves the switch as it was.
        if (infoResponse != null) {
            autoFriendSwitch.setChecked(infoResponse.isAutoFriend());
        }
    }

    @Override
    public void revertSwitch() {
        // Undoes the user's toggle after the presenter reports a failed save.
        autoFriendSwitch.setChecked(!autoFriendSwitch.isChecked());
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish directly; finishing waits for onClose.
        presenter.clearInvites();
    }
}
