package vchat.common.picker;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Objects;

import vchat.common.analytics.Analytics;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * The gallery picker: folders of local images and videos read from MediaStore, shown as a grid.
 */
public interface GalleryPickerContract {

    /**
     * Only callbacks: the view asks nothing back; the presenter pushes each change to it.
     */
    interface View extends ForegroundView {

        /** Shows the entries of one folder in the grid. */
        void showFolder(LocalMediaFolder folder);

        /** Shows the folders the user can switch to. */
        void showFolderList(List<LocalMediaFolder> folders);

        /** The full MediaStore scan has ended, whether or not it found anything. */
        void onScanFinished();
    }

    abstract class Presenter extends ForegroundPresenter<View> {

        /** Shows the folder stored under path ("" is Recent). */
        public abstract void loadFolder(String path);

        public abstract boolean isFolderMapEmpty();

        /**
         * Scans MediaStore. folderType bits: 1 png, 2 jpg/jpeg, 4 gif, 8 mp4, 0x10 a "take photo"
         * entry, 0x20 a "record video" entry.
         */
        public abstract void loadFolders(int folderType);

        /** Shows every folder except the one on screen. */
        public abstract void loadOtherFolders();

        /** Reports that the picker was shown, under the page code of where it was opened from. */
        public void reportPage(int pageType) {
            // The page code is sent as its decimal text, e.g. 3 is tracked as "3".
            Analytics.getInstance().trackShow(String.valueOf(pageType));
        }
    }

    /** One cell of the grid. Camera cells have an empty path. */
    abstract class GalleryPathEntry {
        private final String path;

        /**
         * path is read by equals and hashCode in the media subclasses, so those must get a
         * non-null path.
         */
        GalleryPathEntry(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    class GalleryEntryImage extends GalleryPathEntry {

        public GalleryEntryImage(String path) {
            super(path);
        }

        @Override
        public boolean equals(Object o) {
            // Equal by path alone: the same file is one image whatever else differs. A video with
            // that path is never equal to it.
            return o instanceof GalleryEntryImage && getPath().equals(((GalleryEntryImage) o).getPath());
        }

        @Override
        public int hashCode() {
            // Hashes the path only, matching equals, so equal images share a hash.
            return getPath().hashCode();
        }

        @Override
        public String toString() {
            return "GalleryEntryImage(path=" + getPath() + ")";
        }
    }

    class GalleryEntryVideo extends GalleryPathEntry {
        @Nullable
        private final String coverPath;
        /** Milliseconds. */
        private final long duration;

        /**
         * duration is in milliseconds, e.g. 15000 for a 15-second clip.
         */
        public GalleryEntryVideo(@Nullable String coverPath, String path, long duration) {
            super(path);
            this.coverPath = coverPath;
            this.duration = duration;
        }

        /** The MediaStore thumbnail, null when there is none. */
        @Nullable
        public String getCoverPath() {
            return coverPath;
        }

        public long getDuration() {
            return duration;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof GalleryEntryVideo)) return false;
            GalleryEntryVideo other = (GalleryEntryVideo) o;
            // All three fields must match. coverPath may be null, hence Objects.equals.
            return getPath().equals(other.getPath()) && Objects.equals(coverPath, other.coverPath) && duration == other.duration;
        }

        @Override
        public int hashCode() {
            // Built from the same three fields as equals, so equal videos hash alike.
            return Objects.hash(getPath(), coverPath, duration);
        }

        @Override
        public String toString() {
            return "GalleryEntryVideo(path=" + getPath() + ", cover=" + coverPath + ", duration=" + duration + ")";
        }
    }

    /** The "take a photo" cell. */
    class GalleryEntryCameraImage extends GalleryPathEntry {
        /**
         * Neither camera cell overrides equals, so two of them are equal only when they are the
         * same object, though both paths are empty.
         */
        public GalleryEntryCameraImage() {
            super("");
        }
    }

    /** The "record a video" cell. */
    class GalleryEntryCameraVideo extends GalleryPathEntry {
        public GalleryEntryCameraVideo() {
            super("");
        }
    }

    /**
     * A folder as shown: count and cover come from its media only, entries also hold the camera
     * cells in front.
     */
    class LocalMediaFolder {
        private final String name;
        private final String path;
        @Nullable
        private final GalleryPathEntry coverEntry;
        private final int count;
        private final List<GalleryPathEntry> entries;

        /**
         * entries is kept as the list passed in, so later changes to it show through getEntries.
         * count leaves out camera cells: ten images plus a take-photo cell give count 10 and 11
         * entries.
         */
        public LocalMediaFolder(String name, String path, @Nullable GalleryPathEntry coverEntry, int count, List<GalleryPathEntry> entries) {
            this.name = name;
            this.path = path;
            this.coverEntry = coverEntry;
            this.count = count;
            this.entries = entries;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        @Nullable
        public GalleryPathEntry getCoverEntry() {
            return coverEntry;
        }

        public int getCount() {
            return count;
        }

        public List<GalleryPathEntry> getEntries() {
            return entries;
        }

        @Override
        public String toString() {
            return "LocalMediaFolder(name=" + name + ", path=" + path + ", count=" + count + ")";
        }
    }
}
