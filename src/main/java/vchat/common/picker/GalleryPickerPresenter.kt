/*
 * Scans the device media store for images and videos, groups them into folders and hands them to
 * the view. loadFolders starts two background jobs: a quick query capped at 100 rows that shows a
 * Recent folder, then a full scan that groups each entry under its top-level storage directory and
 * rebuilds folderMap. folderMap, guarded by lock, is shared with loadFolder, which looks up one
 * folder by path and records that path as currentPath, and loadOtherFolders, which lists the other
 * folders. Both read what the last full scan stored, so before it finishes they find nothing.
 */
package vchat.common.picker

import android.database.Cursor
import android.os.Environment
import android.provider.MediaStore

import com.kevin.core.utils.GetTypeByHead
import com.kevin.core.utils.LogUtil

import java.io.File

import vchat.common.mvp.ExecPresenter

open class GalleryPickerPresenter : GalleryPickerContract.Presenter() {

    /**
     * Working group of entries collected during a scan; path is the top-level directory's absolute
     * path, or empty for Recent. Equality also compares the entry list, so two folders with the
     * same name and path but different contents are not equal.
     */
    private class Folder(val name: String, val path: String, val entries: MutableList<GalleryPickerContract.GalleryPathEntry>) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Folder) return false
            return name == other.name && path == other.path && entries == other.entries
        }

        override fun hashCode(): Int {
            var result = name.hashCode()
            result = 31 * result + path.hashCode()
            result = 31 * result + entries.hashCode()
            return result
        }

        override fun toString(): String {
            return "Folder(name=$name, path=$path, list=$entries)"
        }

    }

    companion object {
        /**
         * getTopLevelDirectory groups paths under this root by their first directory below it.
         */
        private val rootPath = Environment.getExternalStorageDirectory().path
        /**
         * Column order matters: createGalleryPathEntryFromCursor reads these by index 0 to 3.
         */
        private val projectionColumns = arrayOf(
                MediaStore.Files.FileColumns._ID,//id 0
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DURATION
        )
    }

    /**
     * Created once on first use, so every folder built with a camera bit shares the same camera
     * entry instance.
     */
    private val cameraImageLazy = lazy { GalleryPickerContract.GalleryEntryCameraImage() }
    private val cameraVideoLazy = lazy { GalleryPickerContract.GalleryEntryCameraVideo() }

    private fun getCameraImageEntry(): GalleryPickerContract.GalleryEntryCameraImage = cameraImageLazy.value

    private fun getCameraVideoEntry(): GalleryPickerContract.GalleryEntryCameraVideo = cameraVideoLazy.value

    /**
     * Path of the folder last requested through loadFolder; loadOtherFolders leaves it out of its
     * list. Written in onResult, read in compute.
     */
    private var currentPath = ""

    /**
     * Guards folderMap between the full scan's rebuild and the lookups in loadFolder and
     * loadOtherFolders.
     */
    private val lock = Any()
    /**
     * Keyed by folder path; the Recent folder sits under the empty string.
     */
    private val folderMap = HashMap<String, GalleryPickerContract.LocalMediaFolder>()

    // imageType bits: 1 png, 2 jpg/jpeg, 4 gif, 8 mp4
    private fun createCursor(imageType: Int, limit: Long? = null): Cursor? {

        // Each set bit appends an OR'd mime-type test plus its arguments in the same order.
        // Example: imageType 3 gives MIME_TYPE=? OR MIME_TYPE=? or MIME_TYPE=? with args
        // image/png, image/jpg, image/jpeg.
        val selectionSb = StringBuilder()
        val selectionArgsList = ArrayList<String>()
        var append = false
        if (imageType and 1 != 0) {
            selectionSb.append(MediaStore.Files.FileColumns.MIME_TYPE + "=?")
            selectionArgsList.add("image/png")
            append = true
        }
        if (imageType and 2 != 0) {
            if (append) selectionSb.append(" OR ")
            selectionSb.append(MediaStore.Files.FileColumns.MIME_TYPE + "=? or " + MediaStore.Files.FileColumns.MIME_TYPE + "=?")
            selectionArgsList.add("image/jpg")
            selectionArgsList.add("image/jpeg")
            append = true
        }
        if (imageType and 4 != 0) {
            if (append) selectionSb.append(" OR ")
            selectionSb.append(MediaStore.Files.FileColumns.MIME_TYPE + "=?")
            selectionArgsList.add("image/gif")
            append = true
        }
        if (imageType and 8 != 0) {
            if (append) selectionSb.append(" OR ")
            selectionSb.append(MediaStore.Files.FileColumns.MIME_TYPE + "=?")
            selectionArgsList.add("video/mp4")
        }
        // The mime-type group is ANDed with a test that the row is an image or a video.
        val selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                " OR " +
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") AND (" + selectionSb + ")"
        val selectionArgs = selectionArgsList.toTypedArray()
        // Newest modification first; when limit is given the LIMIT clause is carried in the sort
        // order string, since this query overload has no limit parameter.
        val sortOrder = StringBuilder().also { sb ->
            sb.append(" ${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC ")
            if (limit != null) {
                sb.append(" " + "LIMIT " + limit + " ")
            }
        }.toString()
        LogUtil.log("picker_dev", selection + "   " + sortOrder)
        return context.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                projectionColumns,
                selection,
                selectionArgs,
                sortOrder
        )
    }

    /**
     * Turns the current cursor row into an entry, or returns null to skip it. When coverGif is
     * true an image is kept only if its file header matches its mime type; both callers pass true.
     * Other mime types fall through to null.
     */
    private fun createGalleryPathEntryFromCursor(imageType: Int, cursor: Cursor, coverGif: Boolean): GalleryPickerContract.GalleryPathEntry? {
        val id = cursor.getLong(0)
        val mimeType = cursor.getString(1)
        val path = cursor.getString(2)
        if (path.isNullOrEmpty()) return null
        when (mimeType) {
            "image/gif" -> {
                return if (coverGif && !GetTypeByHead.isGif(path)) null
                else GalleryPickerContract.GalleryEntryImage(path)
            }
            "image/png" -> {
                return if (coverGif && !GetTypeByHead.isPng(path)) null
                else GalleryPickerContract.GalleryEntryImage(path)
            }
            "image/jpeg",
            "image/jpg" -> {
                return if (coverGif && !GetTypeByHead.isJpg(path)) null
                else GalleryPickerContract.GalleryEntryImage(path)
            }
            "video/mp4" -> {
                // Videos with a null or non-positive duration are dropped.
                val duration = if (cursor.isNull(3)) null else cursor.getLong(3)
                return if (duration != null && duration > 0 ) {
                    // Looks up a thumbnail path by video id; the cover stays null when the
                    // thumbnails table has no row or a null path.
                    val videoCover = context.contentResolver.query(
                            MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                            arrayOf(MediaStore.Video.Thumbnails.DATA),
                            "${MediaStore.Video.Thumbnails.VIDEO_ID}=?",
                            arrayOf(id.toString()),
                            null)
                            ?.use {
                                if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null
                            }
                    GalleryPickerContract.GalleryEntryVideo(videoCover, path, duration)
                } else {
                    null
                }
            }
        }
        return null
    }

    private fun createRecentFolder(list: MutableList<GalleryPickerContract.GalleryPathEntry>) =
            Folder("Recent", "", list)

    /**
     * Example with root /storage/emulated/0: /storage/emulated/0/DCIM/Camera/a.jpg climbs to
     * /storage/emulated/0/DCIM, so all DCIM subfolders merge into one folder. A path outside the
     * root is grouped by its own parent directory.
     */
    private fun getTopLevelDirectory(file: File): File? {
        return if (file.absolutePath.startsWith(rootPath)) {
            var index = file
            while (index.parent != rootPath) {
                index = index.parentFile
            }
            index
        } else {
            file.parentFile
        }
    }

    // imageType bits: 0x10 camera image entry, 0x20 camera video entry
    private fun createLocalMediaFolder(imageType: Int, folder: Folder): GalleryPickerContract.LocalMediaFolder {
        // The cover is the first scanned entry, the newest given the cursor's sort; the count
        // excludes the camera entries prepended below.
        val entries = folder.entries
        val coverEntry = if (entries.isNotEmpty()) entries[0] else null
        val newEntries = ArrayList<GalleryPickerContract.GalleryPathEntry>()
        if (imageType and 0x10 != 0) {
            newEntries.add(getCameraImageEntry())
        }
        if (imageType and 0x20 != 0) {
            newEntries.add(getCameraVideoEntry())
        }
        newEntries.addAll(entries)
        return GalleryPickerContract.LocalMediaFolder(folder.name, folder.path, coverEntry, entries.size, newEntries)
    }

    /**
     * Caller must hold lock. Example: keys "", /r/DCIM and /r/Pictures with path /r/DCIM give
     * Recent then /r/Pictures; with path "" Recent is left out and the others come sorted by path.
     */
    private fun getListExceptKey(path: String): List<GalleryPickerContract.LocalMediaFolder> {
        val resultList = folderMap
                .filter { it.key.isNotEmpty() && path != it.key }
                .map { it.value }
                .sortedBy { it.path }

        val astId = folderMap[""]

        val finalList = ArrayList<GalleryPickerContract.LocalMediaFolder>()

        if (astId != null && path != "") {
            finalList.add(astId)
        }

        finalList.addAll(resultList)

        return finalList
    }

    override fun loadFolder(path: String) {
        LogUtil.log("picker_dev", path)
        execInternal(object : ExecPresenter.Exec<Pair<String, GalleryPickerContract.LocalMediaFolder?>>(false) {

            override fun onResult(e: Pair<String, GalleryPickerContract.LocalMediaFolder?>) {
                // Stored even when no folder matched, so loadOtherFolders then excludes that path.
                currentPath = e.first
                LogUtil.log("picker_dev", " $currentPath ${e.second}")
                e.second?.let { view?.showFolder(it) }
            }

            override fun compute(): Pair<String, GalleryPickerContract.LocalMediaFolder?> {
                val folder = synchronized(lock) { folderMap[path] }
                return Pair(path, folder)
            }
        })
    }

    override fun isFolderMapEmpty(): Boolean = folderMap.isEmpty()

    override fun loadFolders(folderType: Int) {
        // First pass: at most the 100 newest rows, shown as Recent quickly without touching
        // folderMap.
        execInternal(object : ExecPresenter.Exec<GalleryPickerContract.LocalMediaFolder?>(true) {

            override fun onResult(folder: GalleryPickerContract.LocalMediaFolder?) {
                folder?.let { view?.showFolder(it) }
            }

            override fun compute(): GalleryPickerContract.LocalMediaFolder? {
                val recentEntryList = ArrayList<GalleryPickerContract.GalleryPathEntry>()
                createCursor(folderType, 100)?.use {
                    while (it.moveToNext()) {
                        val entry = createGalleryPathEntryFromCursor(folderType, it, true)
                        if (entry != null) {
                            recentEntryList.add(entry)
                        }
                    }
                }
                return createLocalMediaFolder(folderType, createRecentFolder(recentEntryList))
            }
        })
        // Second pass: full scan that builds per-directory folders plus a Recent folder from the
        // first 100 kept entries.
        execInternal(object : ExecPresenter.Exec<GalleryPickerContract.LocalMediaFolder?>(false) {

            override fun onResult(folder: GalleryPickerContract.LocalMediaFolder?) {
                // Reported before the folder is shown, and also when the scan found nothing.
                view?.onScanFinished()
                folder?.let { view?.showFolder(it) }
            }

            override fun compute(): GalleryPickerContract.LocalMediaFolder? {

                val recentEntryList = ArrayList<GalleryPickerContract.GalleryPathEntry>()
                val timeMillis = System.currentTimeMillis()

                val map = HashMap<String, Folder>()
                var count = 0
                createCursor(folderType)?.use {
                    LogUtil.log("picker_dev", "time = ${System.currentTimeMillis() - timeMillis} Cursor=${it.count}")
                    while (it.moveToNext()) {
                        val entry = createGalleryPathEntryFromCursor(folderType, it, true)
                        if (entry != null) {
                            count++
                            if (recentEntryList.size < 100) {
                                recentEntryList.add(entry)
                            }
                            addEntryToFolders(entry, map)
                        }
                    }
                }
                LogUtil.log("picker_dev", "time = ${System.currentTimeMillis() - timeMillis} count=$count")
                // With no usable entries the previous folderMap is kept and nothing is shown.
                if (recentEntryList.isEmpty()) {
                    return null
                }
                synchronized(lock) {
                    // Cleared and refilled inside one synchronized block, so readers holding lock
                    // never see a half-filled map.
                    folderMap.clear()
                    for (value in map) {
                        if (value.value.entries.isEmpty()) {
                            continue
                        }
                        folderMap[value.key] = createLocalMediaFolder(folderType, value.value)
                    }
                    val allMedia = createLocalMediaFolder(folderType, createRecentFolder(recentEntryList))
                    // Recent's path is empty, so it lands under the empty key that
                    // getListExceptKey puts first.
                    folderMap[allMedia.path] = allMedia
                    return allMedia
                }
            }
        })
    }

    override fun loadOtherFolders() {
        execInternal(object : ExecPresenter.Exec<List<GalleryPickerContract.LocalMediaFolder>>(false) {

            override fun compute(): List<GalleryPickerContract.LocalMediaFolder> {
                LogUtil.log("picker_dev", "$currentPath")
                return synchronized(lock) { getListExceptKey(currentPath) }
            }

            override fun onResult(e: List<GalleryPickerContract.LocalMediaFolder>) {
                view?.showFolderList(e)
            }
        })
    }

    /**
     * Adds entry to the Folder for its top-level directory, creating that Folder on first use;
     * entries keep cursor order.
     */
    private fun addEntryToFolders(entry: GalleryPickerContract.GalleryPathEntry, map: HashMap<String, Folder>) {
        val file = File(entry.path)

        // A null directory means the entry cannot be grouped, so it is skipped.
        val topLevelDirectory = getTopLevelDirectory(file) ?: return
        if (entry.path.isEmpty()) return

        var folder = map[topLevelDirectory.absolutePath]
        if (folder == null) {
            folder = Folder(topLevelDirectory.name, topLevelDirectory.absolutePath, ArrayList())
            map[topLevelDirectory.absolutePath] = folder
        }
        folder.entries.add(entry)
    }

}
