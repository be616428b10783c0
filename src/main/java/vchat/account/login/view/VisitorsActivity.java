/*
 * Builds a visitor list screen in code: a title bar, an empty-state text that starts hidden, and a
 * RecyclerView that fills the rest of the screen. onCreate starts a single background request. A
 * successful answer replaces the shared visitors list, refreshes the adapter and shows or hides
 * the empty text. It also resets the stored unread count to zero and posts MeCountChangeEvent. The
 * adapter reads the same visitors list, so that list changes only in the success callback on the
 * UI side. Each row is built in code and opens that visitor's profile.
 */
package vchat.account.login.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.kevin.core.http.net.RestClient;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import vchat.common.event.MeCountChangeEvent;
import vchat.common.greendao.user.User;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.widget.CommonToast;
import vchat.common.widget.ContactTitleBar;
import vchat.common.widget.UserAvatarView;
import vchat.common.widget.UserNameView;

/**
 * Who looked at the user's profile, latest first (GetVisitors); a row opens that user's profile.
 * Opening the list counts the visits as seen, so the "Me" tab's visitor dot goes away.
 */
@Route(path = "/account/login/visitor")
public class VisitorsActivity extends AppCompatActivity {

    /** The GetVisitors answer. */
    public static class VisitorList {
        /**
         * May be null; onSuccess then treats the answer as an empty list.
         */
        public List<User> list;
    }

    /**
     * Shared with the adapter; the adapter's item count and positions come straight from this
     * list.
     */
    private final List<User> visitors = new ArrayList<>();
    private final VisitorAdapter adapter = new VisitorAdapter();
    private TextView emptyText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ContactTitleBar titleBar = new ContactTitleBar(this);
        titleBar.getToolbar().setTitleText(getString(vchat.account.R.string.visitors_title));
        root.addView(titleBar);
        emptyText = new TextView(this);
        emptyText.setText(vchat.account.R.string.visitors_empty);
        emptyText.setPadding(dp(16), dp(16), dp(16), dp(16));
        emptyText.setVisibility(View.GONE);
        root.addView(emptyText);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        // The list is loaded once per creation of the activity; nothing here reloads it later.
        loadVisitors();
    }

    private void loadVisitors() {
        RxTools2Kt.exec(new IExec<VisitorList>() {
            @Override
            public VisitorList doInBackground() throws Exception {
                // A blocking network call, run off the main thread by RxTools2Kt.exec and parsed
                // into VisitorList.
                return RestClient.builder().url("/xchat/user/userApi/GetVisitors").build(VisitorList.class).execute();
            }

            @Override
            public void onSuccess(VisitorList result) {
                // When the activity is already finishing, the answer is dropped: the views are not
                // touched and the unread count stays as it was.
                if (isFinishing()) {
                    return;
                }
                // Cleared first so the answer replaces the list instead of adding to it.
                visitors.clear();
                if (result != null && result.list != null) {
                    visitors.addAll(result.list);
                }
                // Called after the list has changed, so the adapter never binds a position that no
                // longer exists.
                adapter.notifyDataSetChanged();
                // A null answer or a null list also counts as empty and shows the empty-state
                // text.
                emptyText.setVisibility(visitors.isEmpty() ? View.VISIBLE : View.GONE);
                // The server counts the visits as seen once listed.
                SPUtils.getInstance().put("visitors_unread_count", 0L);
                // Tells listeners that the stored count has changed, so they can read it again.
                EventBus.getDefault().post(new MeCountChangeEvent());
            }

            @Override
            public void onError(@NonNull LocaleException e) {
                // On failure only a toast appears: the list and the empty-state text stay as they
                // were, and the unread count is not reset.
                CommonToast.show(e.getMessage());
            }
        });
    }

    /**
     * Turns dp into pixels and truncates, so 16 at density 3.0 gives 48 and 12 at density 1.5
     * gives 18.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private class VisitorAdapter extends RecyclerView.Adapter<VisitorAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            final UserAvatarView avatar;
            final UserNameView name;

            Holder(LinearLayout row, UserAvatarView avatar, UserNameView name) {
                super(row);
                this.avatar = avatar;
                this.name = name;
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            // The row is given RecyclerView layout params so it fills the list's width.
            row.setPadding(dp(16), dp(8), dp(16), dp(8));
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            UserAvatarView avatar = new UserAvatarView(parent.getContext());
            row.addView(avatar, new LinearLayout.LayoutParams(dp(48), dp(48)));
            UserNameView name = new UserNameView(parent.getContext());
            // Width 0 with weight 1 lets the name take all the row width left after the 48 dp
            // avatar and the 12 dp margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMarginStart(dp(12));
            lp.gravity = android.view.Gravity.CENTER_VERTICAL;
            row.addView(name, lp);
            return new Holder(row, avatar, name);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            User user = visitors.get(position);
            holder.avatar.setUser(user);
            holder.name.bindUser(user, 0xFF212121);
            // The listener is set again on every bind, so a recycled row opens the user now at
            // that position, which the lambda captures.
            holder.itemView.setOnClickListener(v -> ARouter.getInstance().build("/contacts/detail")
                    .withLong("user_id", user.userId).navigation(VisitorsActivity.this));
        }

        @Override
        public int getItemCount() {
            return visitors.size();
        }
    }
}
