/*
 * onCreate wires the title, the grid and the folder list. onPostCreate then asks for media
 * permission and, once it is granted, calls loadImages. The presenter answers through showFolder,
 * showFolderList and onScanFinished, which fill the two adapters and toggle the loading and empty
 * views. A tap on a grid cell goes through onEntryClick, either to the selection hooks or out to a
 * camera app. The camera's return arrives in onActivityResult. capturePath is kept in the saved
 * instance state so that return still finds the photo after the activity is recreated.
 */
package vchat.common.picker;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.permission.PermissionManager;
import com.kevin.core.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import vchat.common.R;
import vchat.common.camera.IntentUtil;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.picker.GalleryPickerContract.GalleryEntryCameraImage;
import vchat.common.picker.GalleryPickerContract.GalleryEntryCameraVideo;
import vchat.common.picker.GalleryPickerContract.GalleryEntryImage;
import vchat.common.picker.GalleryPickerContract.GalleryEntryVideo;
import vchat.common.picker.GalleryPickerContract.GalleryPathEntry;
import vchat.common.picker.GalleryPickerContract.LocalMediaFolder;
import vchat.common.util.SavePathUtils;
import vchat.common.widget.CommonToast;

/**
 * Gallery screen: a grid of the images and videos of one folder (Recent first), a folder list
 * opened from the title, and optional "take photo" / "record video" cells. Subclasses decide what
 * a choice returns through the on*Selected hooks and what to list through loadImages.
 */
public abstract class AbsGalleryPickerActivity<P extends ForegroundPresenter> extends ForegroundActivity<P> implements GalleryPickerContract.View {

    /**
     * Request codes that tell the two camera returns apart in onActivityResult.
     */
    private static final int REQUEST_TAKE_PHOTO = 10001;
    private static final int REQUEST_RECORD_VIDEO = 10002;
    private static final String KEY_CAPTURE_PATH = "capture_path";
    /**
     * Number of grid columns; each cell is made square at a quarter of the grid's width.
     */
    private static final int SPAN_COUNT = 4;

    /**
     * The gallery presenter. It hides BaseActivity's presenter field (the screen's own P, which
     * the pickers leave empty) and is attached with the screen as an extend presenter.
     */
    protected GalleryPickerContract.Presenter presenter = new GalleryPickerPresenter();

    /** The photo the camera app writes; saved before it starts, since it returns no path. */
    protected String capturePath;

    /** File name for a video recorded from this screen. */
    protected final String savePath = "VID_" + System.currentTimeMillis() + ".mp4";

    private TextView titleView;
    private TextView emptyView;
    private View loadingView;
    private RecyclerView folderListView;
    /**
     * The grid's contents are replaced only by showFolder.
     */
    private final EntryAdapter entryAdapter = new EntryAdapter();
    /**
     * Filled only by showFolderList.
     */
    private final FolderAdapter folderAdapter = new FolderAdapter();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_gallery_picker;
    }

    @Override
    protected void onPrePresenterInit() {
        // Registered from this pre-init hook, ahead of presenter setup.
        registerExtendPresenter(presenter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Without this, a photo taken while the activity was recreated would come back to a
            // null capturePath and be dropped.
            capturePath = savedInstanceState.getString(KEY_CAPTURE_PATH);
        }
        findViewById(R.id.picker_back).setOnClickListener(v -> finish());
        titleView = findViewById(R.id.picker_title);
        titleView.setOnClickListener(v -> toggleFolderList());
        emptyView = findViewById(R.id.picker_empty_hint);
        loadingView = findViewById(R.id.picker_loading);

        RecyclerView gridView = findViewById(R.id.picker_grid);
        gridView.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        gridView.setAdapter(entryAdapter);

        folderListView = findViewById(R.id.picker_folder_list);
        folderListView.setLayoutManager(new LinearLayoutManager(this));
        folderListView.setAdapter(folderAdapter);

        // Runs on every onCreate, recreations included.
        reportPageView();
    }

    /**
     * Lists the media once the subclass has finished onCreate; a subclass that hid root_view
     * (capture without the picker) lists nothing.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Because this runs after the subclass's onCreate, a subclass can hide root_view there to
        // skip the permission request and the listing.
        if (findViewById(R.id.root_view).getVisibility() != View.VISIBLE) {
            return;
        }
        // API 33 and up use the separate image and video read permissions; older systems use the
        // storage permission.
        String[] permissions = Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        // On denial the spinner is hidden and a permission hint takes the empty view's place.
        PermissionManager.requestPermission(this, this::loadImages, denied -> {
            loadingView.setVisibility(View.GONE);
            emptyView.setText(R.string.picker_permission_hint);
            emptyView.setVisibility(View.VISIBLE);
        }, permissions);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CAPTURE_PATH, capturePath);
    }

    /**
     * What the grid lists. By default the res_type extra decides: 0 images with a "take photo"
     * cell, 1 videos with a "record video" cell, anything else both.
     */
    protected void loadImages() {
        int type;
        // A missing extra reads as 2 and so takes the default branch. Each flag set is passed to
        // loadFolders as it stands.
        switch (getIntent().getIntExtra("res_type", 2)) {
            case 0:
                type = 1 | 2 | 0x10;
                break;
            case 1:
                type = 8 | 0x20;
                break;
            default:
                type = 1 | 2 | 8 | 0x10 | 0x20;
                break;
        }
        presenter.loadFolders(type);
    }

    /** Reports that the picker was shown; nothing by default. */
    protected void reportPageView() {
    }

    /** A photo was chosen or taken. */
    protected void onPathSelected(String path) {
        // Only logs by default; a subclass overrides it to use the path.
        LogUtil.log("picker_dev", "selected " + path);
    }

    /** A video was chosen or recorded; by default handled like a photo. */
    protected void onVideoPathSelected(String path) {
        // A subclass that overrides onPathSelected alone therefore handles both kinds.
        onPathSelected(path);
    }

    /**
     * These entry hooks reduce to the path hooks. Override them to use more of the entry than its
     * path.
     */
    protected void onImageEntrySelected(GalleryEntryImage image) {
        onPathSelected(image.getPath());
    }

    protected void onVideoEntrySelected(GalleryEntryVideo video) {
        onVideoPathSelected(video.getPath());
    }

    /** A new, not yet existing file for the camera app to write a photo to. */
    @NonNull
    protected File createCaptureFile() {
        // The name comes from the current milliseconds.
        return new File(SavePathUtils.getImageDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    protected void saveCapturePath(String path) {
        capturePath = path;
    }

    private void takePhoto() {
        File captureFile = createCaptureFile();
        // The path goes through the overridable saveCapturePath before the camera starts.
        saveCapturePath(captureFile.getAbsolutePath());
        try {
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", captureFile)
                    : Uri.fromFile(captureFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the camera app write the photo into the provider's URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (Exception e) {
            LogUtil.e("picker_dev", "no camera app", e);
            CommonToast.showRes(R.string.picker_camera_missing);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed returns are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_TAKE_PHOTO) {
            // length() is 0 for a missing file, so an OK result with no photo written is dropped.
            if (capturePath != null && new File(capturePath).length() > 0) {
                onPathSelected(capturePath);
            }
        } else if (requestCode == REQUEST_RECORD_VIDEO) {
            File video = IntentUtil.getVideoFile(this, true);
            // A null file leaves the recording unselected.
            if (video != null) {
                onVideoPathSelected(video.getAbsolutePath());
            }
        }
    }

    private void onEntryClick(GalleryPathEntry entry) {
        // Camera cells are checked before the media types. An entry of none of these four types
        // does nothing.
        if (entry instanceof GalleryEntryCameraImage) {
            takePhoto();
        } else if (entry instanceof GalleryEntryCameraVideo) {
            // savePath is fixed for the activity's lifetime, so every recording from this screen
            // uses the same file name.
            IntentUtil.recordVideo(this, SavePathUtils.videoDir, savePath, REQUEST_RECORD_VIDEO);
        } else if (entry instanceof GalleryEntryVideo) {
            onVideoEntrySelected((GalleryEntryVideo) entry);
        } else if (entry instanceof GalleryEntryImage) {
            onImageEntrySelected((GalleryEntryImage) entry);
        }
    }

    private void toggleFolderList() {
        if (folderListView.getVisibility() == View.VISIBLE) {
            folderListView.setVisibility(View.GONE);
        } else {
            // Opening does not show the list here: the presenter answers through showFolderList,
            // which makes it visible.
            presenter.loadOtherFolders();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open folder list; only a second press leaves the screen.
        if (folderListView != null && folderListView.getVisibility() == View.VISIBLE) {
            folderListView.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    // ---- GalleryPickerContract.View ----

    @Override
    public void showFolder(LocalMediaFolder folder) {
        loadingView.setVisibility(View.GONE);
        // Picking a folder also closes the folder list.
        folderListView.setVisibility(View.GONE);
        titleView.setText(folder.getName());
        entryAdapter.setEntries(folder.getEntries());
        emptyView.setText(R.string.picker_empty_hint);
        // The empty hint depends on the folder's count, not on the grid's length, so a folder
        // holding only camera cells still shows the hint.
        emptyView.setVisibility(folder.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showFolderList(List<LocalMediaFolder> folders) {
        folderAdapter.setFolders(folders);
        // An empty folder list keeps the panel hidden.
        folderListView.setVisibility(folders.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onScanFinished() {
        loadingView.setVisibility(View.GONE);
        // mediaCount ignores entries with an empty path. A grid holding only such cells still
        // counts as empty, so the hint shows.
        if (presenter.isFolderMapEmpty() && entryAdapter.mediaCount() == 0) {
            emptyView.setText(R.string.picker_empty_hint);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    // ---- adapters ----

    private static String formatDuration(long millis) {
        // Example: 125000 ms gives 125 s, shown as "02:05". Minutes are not capped at 59, so
        // 3725000 ms shows "62:05". Locale.US keeps the digits ASCII.
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.Holder> {
        private final List<GalleryPathEntry> entries = new ArrayList<>();

        void setEntries(List<GalleryPathEntry> list) {
            // Copies the list, so later changes to the caller's list do not reach the adapter.
            entries.clear();
            entries.addAll(list);
            notifyDataSetChanged();
        }

        int mediaCount() {
            int count = 0;
            for (GalleryPathEntry e : entries) {
                if (!e.getPath().isEmpty()) {
                    count++;
                }
            }
            return count;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_picker_entry, parent, false);
            // Before layout the parent width is 0; the cell then keeps the height from its layout
            // file.
            int size = parent.getWidth() / SPAN_COUNT;
            if (size > 0) {
                view.getLayoutParams().height = size;
            }
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            GalleryPathEntry entry = entries.get(position);
            // Rebound on every bind, because a recycled holder would still carry the listener of
            // its last entry.
            holder.itemView.setOnClickListener(v -> onEntryClick(entry));
            // A recycled holder may still show the labels of its last entry, so both are hidden
            // before binding.
            holder.duration.setVisibility(View.GONE);
            holder.cameraLabel.setVisibility(View.GONE);
            holder.image.prepare();
            int size = holder.itemView.getLayoutParams().height;
            if (size > 0) {
                // Loads at the cell's size.
                holder.image.resize(size, size);
            }
            if (entry instanceof GalleryEntryCameraImage || entry instanceof GalleryEntryCameraVideo) {
                holder.cameraLabel.setText(entry instanceof GalleryEntryCameraImage
                        ? R.string.picker_cell_take_photo : R.string.picker_cell_record_video);
                holder.cameraLabel.setVisibility(View.VISIBLE);
            } else if (entry instanceof GalleryEntryVideo) {
                GalleryEntryVideo video = (GalleryEntryVideo) entry;
                // A video with no cover path loads no picture.
                if (video.getCoverPath() != null) {
                    holder.image.loadPath(video.getCoverPath());
                }
                holder.duration.setText(formatDuration(video.getDuration()));
                holder.duration.setVisibility(View.VISIBLE);
            } else {
                holder.image.loadPath(entry.getPath());
            }
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final FaceImageView image;
            final TextView duration;
            final TextView cameraLabel;

            Holder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.picker_entry_image);
                duration = itemView.findViewById(R.id.picker_entry_duration);
                cameraLabel = itemView.findViewById(R.id.picker_entry_camera);
            }
        }
    }

    private class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.Holder> {
        private final List<LocalMediaFolder> folders = new ArrayList<>();

        void setFolders(List<LocalMediaFolder> list) {
            folders.clear();
            folders.addAll(list);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_picker_folder, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            LocalMediaFolder folder = folders.get(position);
            // The presenter answers a folder tap with showFolder, which also closes this list.
            holder.itemView.setOnClickListener(v -> presenter.loadFolder(folder.getPath()));
            holder.name.setText(folder.getName());
            holder.count.setText(String.valueOf(folder.getCount()));
            holder.cover.prepare();
            // A null cover leaves the folder's picture unloaded.
            GalleryPathEntry cover = folder.getCoverEntry();
            if (cover instanceof GalleryEntryVideo) {
                String coverPath = ((GalleryEntryVideo) cover).getCoverPath();
                if (coverPath != null) {
                    holder.cover.loadPath(coverPath);
                }
            } else if (cover != null) {
                holder.cover.loadPath(cover.getPath());
            }
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final FaceImageView cover;
            final TextView name;
            final TextView count;

            Holder(View itemView) {
                super(itemView);
                cover = itemView.findViewById(R.id.picker_folder_cover);
                name = itemView.findViewById(R.id.picker_folder_name);
                count = itemView.findViewById(R.id.picker_folder_count);
            }
        }
    }
}
