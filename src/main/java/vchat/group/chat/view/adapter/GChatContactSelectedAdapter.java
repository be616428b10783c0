/*
 * Draws one avatar per entry of the list it is given and removes an entry when its avatar is
 * tapped. setSelectedMembers keeps the list by reference, so removals here change the caller's
 * list too. onItemClick carries no data, which leaves the listener to reread that shared list.
 */
package vchat.group.chat.view.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.kevin.core.imageloader.FaceImageView;

import java.util.ArrayList;
import java.util.List;

import vchat.common.greendao.user.UserBase;
import vchat.contacts.R;

/**
 * The strip of picked contacts. It shows the very list the contact list keeps its picks in, so
 * tapping a face here unpicks that contact there too; the listener then redraws the contact list.
 */
public class GChatContactSelectedAdapter extends RecyclerView.Adapter<GChatContactSelectedAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick();
    }

    private List<UserBase> selectedMembers = new ArrayList<>();
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedMembers(List<UserBase> selectedMembers) {
        // Null is replaced by a fresh empty list, which no other object holds.
        this.selectedMembers = selectedMembers == null ? new ArrayList<>() : selectedMembers;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_g_chat_selected, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserBase user = selectedMembers.get(position);
        holder.head.asCircle();
        if (TextUtils.isEmpty(user.getAvatar())) {
            holder.head.loadRes(R.drawable.default_avatar);
        } else {
            holder.head.loadImage(user.getAvatar());
        }
        holder.itemView.setOnClickListener(v -> {
            // The position is taken at tap time; -1 or an index past the end after removals is
            // ignored.
            int index = holder.getAdapterPosition();
            if (index < 0 || index >= selectedMembers.size()) {
                return;
            }
            // The entry is removed from the shared list first, and then only that slot is
            // notified, so the other avatars slide over without a full rebind. The listener runs
            // last, after the list is already shorter.
            selectedMembers.remove(index);
            notifyItemRemoved(index);
            if (listener != null) {
                listener.onItemClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        return selectedMembers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final FaceImageView head;

        ViewHolder(View itemView) {
            super(itemView);
            head = itemView.findViewById(R.id.iv_head);
        }
    }
}
