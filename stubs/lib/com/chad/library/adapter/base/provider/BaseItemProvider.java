/* Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served): BaseItemProvider, the per-view-type
 * binder registered on a MultipleItemRvAdapter. mContext and mData are filled in by the adapter. */
package com.chad.library.adapter.base.provider;

import android.content.Context;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public abstract class BaseItemProvider<T, V extends BaseViewHolder> {

    public Context mContext;
    public List<T> mData;

    public abstract int viewType();

    public abstract int layout();

    public abstract void convert(V helper, T data, int position);

    /** Row click, delivered when the adapter has no OnItemClickListener. */
    public void onClick(V helper, T data, int position) {
    }

    /** Row long click, delivered when the adapter has no OnItemLongClickListener. */
    public boolean onLongClick(V helper, T data, int position) {
        return false;
    }
}
