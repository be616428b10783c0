/*
 * Group member section: a five-column grid of the members given to setData, plus a more link that
 * opens the full group member screen. Two lists are kept: members backs the grid, while
 * memberList, filled by setMemberList, is what the more link sends as a Serializable extra along
 * with groupId. The setters return this so they can be chained, and setGroupId also forwards the
 * id to the adapter.
 */
package vchat.faceme.message.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import vchat.faceme.message.R;
import vchat.faceme.message.R2;
import vchat.faceme.message.bean.MemberInfo;
import vchat.faceme.message.view.adapter.GroupMembersAdapter;

public class ItemMembers extends LinearLayout {

    @BindView(R2.id.more)
    TextView more;
    @BindView(R2.id.recyclerView)
    RecyclerView recyclerView;

    /**
     * Backing list of the grid adapter; refilled in place by setData, never reassigned.
     */
    private List<MemberInfo> members = new ArrayList<>();
    /**
     * Sent with the more link; separate from what the grid shows.
     */
    private List<MemberInfo> memberList = new ArrayList<>();
    private GroupMembersAdapter membersAdapter;
    private long groupId;

    public ItemMembers(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ItemMembers(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.layout_item_members, this);
        ButterKnife.bind(this);
        GridLayoutManager manager = new GridLayoutManager(context, 5);
        recyclerView.setLayoutManager(manager);
        membersAdapter = new GroupMembersAdapter(members);
        recyclerView.setAdapter(membersAdapter);
    }

    /**
     * Passing true hides the more link and false shows it.
     */
    public ItemMembers setMoreVisible(boolean isMore ) {
        if (isMore) {
            more.setVisibility(GONE);
        } else {
            more.setVisibility(VISIBLE);
        }
        return this;
    }

    public ItemMembers setGroupId(long groupId) {
        this.groupId = groupId;
        membersAdapter.setGroupId(groupId);
        return this;
    }

    /**
     * Copies the entries, so later changes to the caller's list are not seen; a null list throws
     * from addAll.
     */
    public ItemMembers setMemberList(List<MemberInfo> list) {
        memberList.clear();
        memberList.addAll(list);
        return this;
    }

    @OnClick(R2.id.more)
    public void onViewClicked() {
        Postcard postcard = ARouter.getInstance().build("/message/group_member");
        postcard.withLong("group_chat_groupid", groupId);
        // The cast holds because memberList is an ArrayList, which implements Serializable.
        postcard.withSerializable("group_members", (Serializable) memberList);
        postcard.navigation();
    }

    /**
     * The parameter shadows the memberList field; only the grid's members list changes here.
     */
    public void setData(List<MemberInfo> memberList) {
        members.clear();
        members.addAll(memberList);
        membersAdapter.notifyDataSetChanged();
    }
}
