package vchat.contacts.search.transmit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import vchat.common.entity.SearchTransmitBean;
import vchat.common.widget.UserAvatarView;
import vchat.contacts.R;

/**
 * The forward screen's result list: section headers (rows with only a title) and friend or group
 * rows with their avatar, name and a check mark for picked rows. A tap on a friend or group row is
 * handed to the SearchItemClickListener; headers do not react.
 */
class SearchTransmitAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface SearchItemClickListener {
        void onItemClick(SearchTransmitBean searchTransmitBean);
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CONTACT = 1;

    private final LayoutInflater inflater;
    private final List<SearchTransmitBean> data = new ArrayList<>();
    private SearchItemClickListener searchItemClickListener;

    SearchTransmitAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    void setData(List<SearchTransmitBean> beans) {
        data.clear();
        if (beans != null) {
            data.addAll(beans);
        }
        notifyDataSetChanged();
    }

    void setSearchItemClickListener(SearchItemClickListener listener) {
        searchItemClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        SearchTransmitBean bean = data.get(position);
        return bean.user == null && bean.group == null ? TYPE_HEADER : TYPE_CONTACT;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.contacts_item_search_transmit_header, parent, false));
        }
        return new ContactHolder(inflater.inflate(R.layout.contacts_item_search_transmit, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final SearchTransmitBean bean = data.get(position);
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).title.setText(bean.title);
            return;
        }
        ContactHolder contact = (ContactHolder) holder;
        if (bean.user != null) {
            contact.avatar.setUser(bean.user);
            contact.name.setText(bean.user.getShowRemarkName());
        } else {
            contact.avatar.setUser(null);
            contact.name.setText(bean.group.getDisplayName());
        }
        contact.select.setChecked(bean.select);
        contact.itemView.setOnClickListener(v -> {
            if (searchItemClickListener != null) {
                searchItemClickListener.onItemClick(bean);
            }
        });
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }

    private static class ContactHolder extends RecyclerView.ViewHolder {
        final CheckBox select;
        final UserAvatarView avatar;
        final TextView name;

        ContactHolder(View itemView) {
            super(itemView);
            select = itemView.findViewById(R.id.cb_select);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
        }
    }
}
