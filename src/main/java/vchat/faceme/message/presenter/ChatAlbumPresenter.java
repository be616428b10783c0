/*
 * loadAlbums binds the adapter, queries MediaStore on a new thread and, in onResult, replaces the
 * grid's rows and drops any selection. Taps go to toggle, which keeps the selected list and each
 * bean's selected flag in step; the adapter reads that list to number the badges. onConfirm hands
 * out a copy of the list, so a later reload or tap does not change what the screen received.
 */
package vchat.faceme.message.presenter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.rxtools.RxTools;
import com.kevin.core.utils.DensityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import vchat.common.mvp.ForegroundPresenter;
import vchat.common.widget.CommonToast;
import vchat.faceme.message.model.AlbumBean;
import vchat.faceme.message.view.activity.ChatAlbumActivity;

/**
 * Lists the device's pictures and videos (videos only on request), newest first, in a grid where
 * items are picked; confirm hands the picked items to the screen in the order they were picked.
 */
public class ChatAlbumPresenter extends ForegroundPresenter<ChatAlbumActivity> {
    /** At most this many items go out at once; a video-only pick takes one. */
    private static final int MAX_SELECTED = 9;

    /**
     * The grid's rows in display order; replaced only in onResult.
     */
    private final List<AlbumBean> albums = new ArrayList<>();
    /**
     * Picked items in pick order; an item's position here plus one is the number on its badge.
     */
    private final List<AlbumBean> selected = new ArrayList<>();
    private final AlbumAdapter adapter = new AlbumAdapter();
    /**
     * Set on each load; limits a pick to one item and leaves out the picture query.
     */
    private boolean onlyVideo;

    public void loadAlbums(boolean onlyVideo) {
        this.onlyVideo = onlyVideo;
        // The adapter is attached before the data arrives, so the grid shows empty with a count of
        // 0 until onResult.
        if (isViewAttached()) {
            view.setupRecyclerView(adapter);
            view.showSelectedCount(0);
        }
        // Read on the calling thread; a null context makes the background step return an empty
        // list.
        final Context context = getContext2();
        RxTools.runOnNewThread(new RxTools.IRxNewThread<List<AlbumBean>>() {
            @Override
            public List<AlbumBean> doInBackground(Object param) {
                List<AlbumBean> list = new ArrayList<>();
                if (context == null) {
                    return list;
                }
                if (!onlyVideo) {
                    list.addAll(query(context, false));
                }
                list.addAll(query(context, true));
                // Each query comes back by modification date, so the merged list is re-sorted by
                // _ID, largest first: picture 40, video 42 and picture 41 end up as 42, 41, 40.
                Collections.sort(list, (a, b) -> Long.compare(b.id, a.id));
                return list;
            }

            @Override
            public void onResult(List<AlbumBean> result) {
                // The selection is cleared as well, because the beans it held are no longer in the
                // grid.
                albums.clear();
                selected.clear();
                if (result != null) {
                    albums.addAll(result);
                }
                adapter.notifyDataSetChanged();
                if (isViewAttached()) {
                    view.showSelectedCount(0);
                }
            }
        });
    }

    /** Hands the picked items to the screen; nothing happens while none is picked. */
    public void onConfirm() {
        // An empty pick does nothing, so the screen never gets an empty list.
        if (selected.isEmpty() || !isViewAttached()) {
            return;
        }
        view.handleSelectedAlbums(new ArrayList<>(selected));
    }

    private void toggle(AlbumBean bean) {
        if (bean.selected) {
            bean.selected = false;
            selected.remove(bean);
        } else {
            // With a cap of one, a new tap moves the pick: with video A picked, tapping B unmarks
            // A and picks B. With the cap of nine, a tenth tap shows the toast and the pick stays
            // at nine.
            int max = onlyVideo ? 1 : MAX_SELECTED;
            if (selected.size() >= max) {
                if (max == 1) {
                    selected.get(0).selected = false;
                    selected.clear();
                } else {
                    CommonToast.show(String.format(Locale.US, "%d at most", max));
                    return;
                }
            }
            bean.selected = true;
            selected.add(bean);
        }
        // The whole grid is redrawn because removing one item renumbers the items after it: with
        // A, B, C showing 1, 2, 3, unpicking A makes B 1 and C 2.
        adapter.notifyDataSetChanged();
        if (isViewAttached()) {
            view.showSelectedCount(selected.size());
        }
    }

    /**
     * Columns are read by position: 0 is the id, 1 is the file path and 2 is the duration, which
     * only the video projection has.
     */
    private static List<AlbumBean> query(Context context, boolean video) {
        List<AlbumBean> list = new ArrayList<>();
        Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = video
                ? new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION}
                : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null,
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
            // No cursor from the resolver counts as an empty album.
            if (cursor == null) {
                return list;
            }
            while (cursor.moveToNext()) {
                AlbumBean bean = new AlbumBean();
                bean.id = cursor.getLong(0);
                bean.path = cursor.getString(1);
                bean.isVideo = video;
                if (video) {
                    bean.duration = cursor.getLong(2);
                    bean.thumbnailPath = bean.path;
                }
                // Rows with no file path are dropped, since the grid loads each item by path.
                if (bean.path != null) {
                    list.add(bean);
                }
            }
        } catch (RuntimeException ignored) {
            // no permission or no media store: an empty album
        } finally {
            // Closed in finally, so the cursor is released even when the query throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Whole minutes are not wrapped into hours: 125500 ms is 125 s, giving "02:05", and 3725 s
     * gives "62:05".
     */
    private static String formatDuration(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private class AlbumAdapter extends RecyclerView.Adapter<AlbumHolder> {
        @NonNull
        @Override
        public AlbumHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AlbumHolder(parent.getContext());
        }

        @Override
        public void onBindViewHolder(@NonNull AlbumHolder holder, int position) {
            AlbumBean bean = albums.get(position);
            holder.image.loadPath(bean.path);
            holder.duration.setVisibility(bean.isVideo ? View.VISIBLE : View.GONE);
            // Pictures get text too, but it stays hidden for them.
            holder.duration.setText(formatDuration(bean.duration));
            int index = selected.indexOf(bean);
            // A picked item shows its one-based place in the pick order; an item that is not
            // picked shows a blank, dimmed badge.
            holder.check.setText(index >= 0 ? String.valueOf(index + 1) : "");
            holder.check.setBackgroundColor(index >= 0 ? 0xFF0087E8 : 0x66000000);
            // The listener is set again on every bind, so a recycled cell always toggles the bean
            // it currently shows.
            holder.itemView.setOnClickListener(v -> toggle(bean));
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }
    }

    private static class AlbumHolder extends RecyclerView.ViewHolder {
        final FaceImageView image;
        final TextView duration;
        final TextView check;

        AlbumHolder(Context context) {
            super(new FrameLayout(context));
            FrameLayout root = (FrameLayout) itemView;
            // The cell's height is one third of the screen width in pixels; its width fills the
            // column it is given.
            int size = context.getResources().getDisplayMetrics().widthPixels / 3;
            root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            image = new FaceImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            duration = new TextView(context);
            duration.setTextColor(Color.WHITE);
            root.addView(duration, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
            check = new TextView(context);
            check.setTextColor(Color.WHITE);
            check.setGravity(Gravity.CENTER);
            // A 22dp square badge in the top end corner, converted to pixels for the layout
            // params.
            int checkSize = DensityUtil.dp2px(context, 22f);
            root.addView(check, new FrameLayout.LayoutParams(checkSize, checkSize, Gravity.TOP | Gravity.END));
        }
    }
}
