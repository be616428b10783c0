/*
 * Holds the contact rows of a group picker and the running list of picked users. setContacts
 * replaces the rows and the highlight keyword. setGroupContacts also loads the ids of a group's
 * current members, which then show as fixed picks. Taps go through toggle, which edits the picked
 * list by user id and hands that same list to the listener. Binding reads both the picked list and
 * the member ids to draw each check mark.
 */
package vchat.group.chat.view.adapter;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.kevin.core.imageloader.FaceImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import vchat.common.greendao.user.UserBase;
import vchat.common.model.GroupChatInfo;
import vchat.common.model.GroupChatMember;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.provider.ProviderFactory;
import vchat.contacts.R;

/**
 * The contacts to pick from, each with a check mark. Tapping a row picks or unpicks it; the
 * picked ones are kept across searches in one list, the same list the listener gets. For adding
 * to a group (setGroupContacts), the group's members are shown picked and cannot be tapped. The
 * search keyword is highlighted in the names.
 */
public class GChatContactAdapter extends RecyclerView.Adapter<GChatContactAdapter.ViewHolder> {

    public interface OnItemSelectedListener {
        void onItemSelected(List<UserBase> selectedMembers);
    }

    /**
     * Rows currently shown, replaced wholesale on each setContacts; selected survives the
     * replacement.
     */
    private final List<UserBase> contacts = new ArrayList<>();
    private final List<UserBase> selected = new ArrayList<>();
    /**
     * Ids of the loaded group's members; rows with these ids are drawn picked and ignore taps.
     */
    private final Set<Long> groupMemberIds = new HashSet<>();
    private long groupId;
    private String keyword = "";
    private OnItemSelectedListener listener;

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setContacts(List<UserBase> members, String keyword) {
        contacts.clear();
        if (members != null) {
            contacts.addAll(members);
        }
        // Null becomes empty, so highlight can trim the keyword without a check.
        this.keyword = keyword == null ? "" : keyword;
        notifyDataSetChanged();
    }

    /** As setContacts; the members of the group are loaded and marked as already in it. */
    public void setGroupContacts(List<UserBase> members, long groupId, String keyword) {
        // Members are reloaded only when the group changes; since groupId starts at 0, a call with
        // 0 loads nothing.
        if (this.groupId != groupId) {
            this.groupId = groupId;
            loadGroupMembers(groupId);
        }
        setContacts(members, keyword);
    }

    private void loadGroupMembers(final long groupId) {
        RxTools2Kt.exec(new IExec<Set<Long>>() {
            @Override
            public Set<Long> doInBackground() {
                Set<Long> ids = new HashSet<>();
                // Runs inside doInBackground with a null storage context; a missing group or
                // member list gives an empty set.
                GroupChatInfo<?> group = ProviderFactory.getInstance().getGroupChatProvider().getGroupChatInfo(null, groupId, null);
                if (group != null && group.getMembers() != null) {
                    for (GroupChatMember member : group.getMembers()) {
                        ids.add(member.getUserId());
                    }
                }
                return ids;
            }

            @Override
            public void onSuccess(Set<Long> ids) {
                // A result for a group that is no longer current is dropped, so a slow load cannot
                // mark the wrong members.
                if (GChatContactAdapter.this.groupId == groupId) {
                    groupMemberIds.clear();
                    groupMemberIds.addAll(ids);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onError(@NonNull LocaleException e) {
            }
        });
    }

    /** The picked contacts (the list the strip of picked members shows and edits). */
    public List<UserBase> getSelectedMembers() {
        return selected;
    }

    /**
     * Matches by user id rather than object identity, so a contact from a newer search still finds
     * its earlier pick; returns -1 when absent.
     */
    private int indexOfSelected(UserBase user) {
        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i).getUserId() == user.getUserId()) {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_g_chat_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserBase user = contacts.get(position);
        holder.head.asCircle();
        if (TextUtils.isEmpty(user.getAvatar())) {
            holder.head.loadRes(R.drawable.default_avatar);
        } else {
            holder.head.loadImage(user.getAvatar());
        }
        holder.name.setText(highlight(user.getShowRemarkName()));
        // Group members always show the picked icon, dimmed to 0.4 alpha to mark them as fixed.
        boolean member = groupMemberIds.contains(user.getUserId());
        holder.select.setImageResource(member || indexOfSelected(user) >= 0
                ? R.drawable.contact_icon_send_selected : R.drawable.contact_icon_send_unselect);
        holder.select.setAlpha(member ? 0.4f : 1f);
        // The position is read when the row is tapped, not when it is bound, so the right contact
        // is toggled after other rows move; toggle rejects NO_POSITION (-1).
        holder.itemView.setOnClickListener(v -> toggle(holder.getAdapterPosition()));
    }

    private CharSequence highlight(String name) {
        if (name == null) {
            return "";
        }
        // Case is ignored on both sides and only the first match is coloured. For keyword " Al "
        // and name "Sally", key is "al", start is 1, and characters 1 to 3 get the span.
        String key = keyword.trim().toLowerCase(Locale.ROOT);
        int start = key.isEmpty() ? -1 : name.toLowerCase(Locale.ROOT).indexOf(key);
        if (start < 0) {
            return name;
        }
        SpannableString text = new SpannableString(name);
        text.setSpan(new ForegroundColorSpan(Color.parseColor("#6656F5")), start, start + key.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    private void toggle(int position) {
        if (position < 0 || position >= contacts.size()) {
            return;
        }
        UserBase user = contacts.get(position);
        // Taps on existing group members are ignored, so they never enter the picked list.
        if (groupMemberIds.contains(user.getUserId())) {
            return;
        }
        int index = indexOfSelected(user);
        if (index >= 0) {
            selected.remove(index);
        } else {
            // New picks go to the end, so the strip of picked members shows them in tap order.
            selected.add(user);
        }
        // Only the tapped row is redrawn; the listener gets the live list, not a copy.
        notifyItemChanged(position);
        if (listener != null) {
            listener.onItemSelected(selected);
        }
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView select;
        final FaceImageView head;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            select = itemView.findViewById(R.id.iv_select);
            head = itemView.findViewById(R.id.iv_head);
            name = itemView.findViewById(R.id.tv_name);
        }
    }
}
