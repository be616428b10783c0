/*
 * Shows the logged-in user's block list and lets each row be unblocked. onCreate fetches
 * GetBlockList in the background through RxTools2Kt.exec and hands the list to the adapter. A tap
 * on a row's remove button calls unblock, which toggles the block through the user provider found
 * by ARouter and, on success, drops that user from the adapter's data. Both successful paths end
 * in showEmpty, and errors from either request only show a toast.
 */
package vchat.contacts.block;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.http.net.RestClient;

import java.util.List;

import vchat.common.greendao.user.User;
import vchat.common.manager.UserManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.provider.StorageProvider;
import vchat.common.widget.CommonToast;
import vchat.common.widget.ContactTitleBar;
import vchat.common.widget.UserAvatarView;
import vchat.common.widget.UserNameView;
import vchat.contacts.R;
import vchat.contacts.model.UserInternalProvider;

/**
 * The users the logged-in user has blocked (from the settings), each with a button that unblocks
 * them the way the profile card does; an unblocked user leaves the list.
 */
@Route(path = "/contacts/block")
public class BlockListActivity extends AppCompatActivity {

    /** The GetBlockList answer. */
    public static class BlockList {
        /**
         * Can be null; onSuccess passes it to the adapter as it is.
         */
        public List<User> list;
    }

    /**
     * Built in the field initializer so the adapter exists before onCreate attaches it to the
     * RecyclerView; convert binds one blocked user per row.
     */
    private final BaseQuickAdapter<User, BaseViewHolder> adapter =
            new BaseQuickAdapter<User, BaseViewHolder>(R.layout.item_block_user) {
                @Override
                protected void convert(BaseViewHolder helper, User user) {
                    ((UserAvatarView) helper.getView(R.id.block_avatar)).setUser(user);
                    ((UserNameView) helper.getView(R.id.block_name)).bindUser(user, 0xFF212121);
                    // Registering the button as a child view is what makes the item-child click
                    // listener set in onCreate receive its taps.
                    helper.addOnClickListener(R.id.block_remove);
                }
            };
    private TextView emptyText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_list);
        ((ContactTitleBar) findViewById(R.id.title_bar)).getToolbar().setTitleText(getString(R.string.block_list_title));
        emptyText = findViewById(R.id.block_empty);
        RecyclerView list = findViewById(R.id.block_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // The item is read at tap time by its adapter position, and that same object is passed to
        // unblock.
        adapter.setOnItemChildClickListener((a, view, position) -> unblock(adapter.getItem(position)));
        RxTools2Kt.exec(new IExec<BlockList>() {
            @Override
            public BlockList doInBackground() throws Exception {
                // A blocking request; it is made from doInBackground so it stays off the main
                // thread.
                return RestClient.builder().url("/xchat/user/userApi/GetBlockList").build(BlockList.class).execute();
            }

            @Override
            public void onSuccess(BlockList result) {
                // A null answer or a missing list reaches setNewData as null; showEmpty then reads
                // the adapter's data to decide the empty text.
                adapter.setNewData(result == null ? null : result.list);
                showEmpty();
            }

            @Override
            public void onError(@NonNull LocaleException e) {
                // On failure the list and the empty text stay as they were.
                CommonToast.show(e.getMessage());
            }
        });
    }

    /**
     * toggleBlock flips the block state, so calling it on a listed user, who is blocked, unblocks
     * them; it is done in the logged-in user's storage context.
     */
    private void unblock(User user) {
        RxTools2Kt.exec(new IExec<User>() {
            @Override
            public User doInBackground() throws Exception {
                // The provider is looked up by its route path on every unblock.
                UserInternalProvider users = (UserInternalProvider) ARouter.getInstance()
                        .build("/contacts/model/interface").navigation();
                users.toggleBlock(StorageProvider.getInstance()
                        .getStorageContext(UserManager.getInstance().getUser().userId), user);
                // Handing back the same object lets onSuccess find and remove that row from the
                // adapter's list.
                return user;
            }

            @Override
            public void onSuccess(User unblocked) {
                // The row is removed from the adapter's own list, and the whole list is then
                // redrawn.
                adapter.getData().remove(unblocked);
                adapter.notifyDataSetChanged();
                showEmpty();
            }

            @Override
            public void onError(@NonNull LocaleException e) {
                CommonToast.show(e.getMessage());
            }
        });
    }

    private void showEmpty() {
        // The empty text shows when no rows remain, for example after the last blocked user is
        // removed.
        emptyText.setVisibility(adapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
    }
}
