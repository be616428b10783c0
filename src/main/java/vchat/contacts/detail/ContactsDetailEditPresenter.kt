/*
 * Manages the owner's background gallery of up to eight photos or videos for a profile edit
 * screen. `items` is the live list, guarded by its own monitor, and `slots` holds what was last
 * pushed to the view. compareAndUpdateUi diffs the two after each change and sends per-position
 * updates on the main dispatcher. Choosing a background inserts or replaces an item, then an async
 * job validates and uploads the media, streaming progress through a channel, and sends the whole
 * list to the server. Removal and choice roll the list back if that server update fails, and
 * server calls and uploads share `lock`.
 */
package vchat.contacts.detail

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.kevin.core.app.KlCore
import com.kevin.core.http.net.RestClient
import com.kevin.core.utils.LogUtil
import com.kevin.core.utils.MD5
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.LinkedList
import kotlin.io.use
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vchat.common.entity.response.UserInfo
import vchat.common.event.UserInfoChangeEvent
import vchat.common.greendao.user.User
import vchat.common.greendao.user.UserBg
import vchat.common.manager.UploadManager
import vchat.common.manager.UserManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.NotifyUserException
import vchat.contacts.R

class ContactsDetailEditPresenter : ContactsDetailEditContract.Presenter() {
    /**
     * Copy of the item last shown at each of the eight view positions, compared by
     * compareAndUpdateUi against `items` to decide which positions to redraw.
     */
    private val slots = arrayOfNulls<ContactsDetailEditContract.Item>(8)

    /**
     * Live gallery order, read and written only inside synchronized(items). Index 0 holds the
     * newest entry and is sent last to the server.
     */
    private val items = ArrayList<ContactsDetailEditContract.Item>(8)

    /**
     * Shared by updateRemoteUserInfo and upload0, so server profile updates and file uploads run
     * one at a time.
     */
    private val lock = Any()

    override fun attachView(view: ContactsDetailEditContract.View) {
        // Registering here and unregistering in detachView limits UserInfoChangeEvent delivery to
        // while a view is attached.
        super.attachView(view)
        EventBus.getDefault().register(this)
    }

    override fun detachView() {
        super.detachView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * True when no item is uploading, which includes an empty gallery.
     */
    override fun allUploaded(): Boolean {
        synchronized(items) {
            return items.none {
                it.isUploading
            }
        }
    }

    override fun loadOwnerInfo() {
        // Shows the owner header on the main dispatcher first, then rebuilds the gallery from the
        // same user snapshot.
        launchExec(false) {
            val user = User.createOwner()
            withContext(ExecPresenter.mainDispatcher) {
                view?.showOwnerInfo(user)
            }
            reloadUserBgList(user)
        }
    }

    /**
     * Position the next chooseBackground replaces; null means the pick is added as a new item.
     */
    private var chosenItem: ContactsDetailEditContract.Item? = null

    override fun setChosenItem(choose: ContactsDetailEditContract.Item?) {
        chosenItem = choose
    }

    override fun removeItem(item: ContactsDetailEditContract.Item) {
        // An item still uploading cannot be removed.
        if (item.isUploading) {
            return
        }
        launchExec(true) {
            // Removal happens under the list lock and keeps the old index, so a failed server
            // update can put the item back in the same place.
            val anchor = synchronized(items) {
                val index = items.indexOf(item)
                if(index >= 0) {
                    items.removeAt(index)
                }
                index
            }
            // Not in the list, for example already removed by a reload, so there is nothing to
            // undo.
            if (anchor <= -1) {
                return@launchExec
            }
            item.job?.apply {
                // Waits for the upload job to finish cancelling so it cannot write to the item
                // after removal.
                cancelAndJoin()
            }
            item.job = null
            try {
                try {
                    updateRemoteUserInfo()
                } catch (e: Exception) {
                    synchronized(items) {
                        // Rollback: reinserts at the original index before rethrowing. The finally
                        // block then redraws either way.
                        items.add(anchor, item)
                    }
                    throw e
                }
            } finally {
                compareAndUpdateUi()
            }
        }
    }

    override fun chooseBackground(userBg: UserBg) {
        // A chosen item that is uploading blocks the pick, and the selection is kept.
        chosenItem?.let {
            if(it.isUploading) {
                return
            }
        }
        val item = chosenItem
        // The selection is consumed, so the next pick without a new selection adds an item instead
        // of replacing this one again.
        chosenItem = null
        launchExec(false) {
            onChoose(userBg, item)
        }
    }

    private suspend fun onChoose(userBg: UserBg, currItem: ContactsDetailEditContract.Item?) = coroutineScope {
        val newItem = ContactsDetailEditContract.Item(userBg, null)
        // A replaced item keeps its position; otherwise the new item goes to index 0, the newest
        // place.
        if(currItem != null) {
            replaceItem(currItem, newItem)
        } else {
            synchronized(items) {
                items.add(0, newItem)
            }
        }

        // The view shows the new item before the upload starts, so upload() can find its slot
        // position for progress.
        compareAndUpdateUi()

        newItem.job = async {
            upload(newItem)
            // Only a failed server update is rolled back here: the old item comes back, or the new
            // one is dropped, and the view is redrawn.
            try {
                updateRemoteUserInfo()
            } catch (e: Exception) {
                e.printStackTrace()
                synchronized(items) {
                    if (currItem != null) {
                        replaceItem(newItem, currItem)
                    } else {
                        items.remove(newItem)
                    }
                }
                compareAndUpdateUi()
                throw e
            }
            // The job's result is the server file of the uploaded background, or null if no remote
            // copy was set.
            newItem.remoteBg?.getFile()
        }
    }

    internal suspend fun reloadUserBgList(user: User) {
        synchronized(items) {
            // Reloading discards every pending upload job before the list is rebuilt.
            items.forEach {
                it.job?.cancel()
                it.job = null
            }
            items.clear()
            val arr = user.getBackground_img() ?: emptyArray()
            // At most eight entries, indices 0..7, are taken and added in reverse. For a, b, c,
            // nMax is 2 and items become c, b, a; collectBackgrounds reverses them back to a, b,
            // c.
            val nMax = minOf(arr.lastIndex, 7)
            for (i in nMax downTo 0) {
                items.add(ContactsDetailEditContract.Item(arr[i], arr[i]))
            }
        }

        withContext(ExecPresenter.mainDispatcher) {
            // The add button is enabled only while fewer than eight items exist.
            val add = items.size < 8
            this@ContactsDetailEditPresenter.view?.setAddButtonEnabled(add)
        }

        compareAndUpdateUi()
    }

    /**
     * Refreshes only the header; the gallery is not reloaded on this event.
     */
    private fun onOwnerInfoChange() {
        launchExec(false) {
            val user = User.createOwner()
            withContext(ExecPresenter.mainDispatcher) {
                view?.showOwnerInfo(user)
            }
        }
    }

    private fun replaceItem(item: ContactsDetailEditContract.Item, newItem: ContactsDetailEditContract.Item) {
        synchronized(items) {
            val anchor = items.indexOf(item)
            if (anchor >= 0) {
                items[anchor] = newItem
            }
            // The old item's job reference is dropped even if it was not found in the list.
            item.job = null
        }
    }

    internal suspend fun compareAndUpdateUi() {
        // Each of the eight positions is compared under the list lock, but the view is called
        // outside it. For example, removing x from [x, y] changes slot 0 to y and slot 1 to null,
        // giving two updates.
        for (i in 0 until 8) {
            val (isUpdate, newItem) = synchronized(items) {
                val newItem = items.getOrNull(i)
                if(newItem != slots[i]) {
                    slots[i] = newItem
                    Pair(true, newItem)
                } else {
                    Pair(false, null)
                }
            }

            if (isUpdate) {
                withContext(ExecPresenter.mainDispatcher) {
                    view?.showSlotUpdate(i, Pair(isUpdate, newItem))
                }
            }
        }

        // The add button is refreshed after every diff, even when no slot changed.
        withContext(ExecPresenter.mainDispatcher) {
            view?.updateAddButton()
        }
    }

    internal suspend fun upload(item: ContactsDetailEditContract.Item) {
        LogUtil.debug("jdoe",item.toString())
        val userBg = item.userBg ?: return
        // Position looked up in `slots`, what the view shows, rather than `items`; null skips view
        // callbacks for an item not on screen.
        fun getAdapterPos(): Int? = slots.indexOf(item).takeIf { it >= 0}
        getAdapterPos()?.apply {
            withContext(ExecPresenter.mainDispatcher) {
                view?.showItemUploadStart(this@apply)
            }
        }
        val channel = Channel<Int>()
        try {
            validateVideo(item)
            var coverUrl: String? = null
            // Type 1 is a video, which needs a cover: an existing thumbnail file is uploaded, or
            // else a frame is extracted and uploaded as JPEG named with MD5.encode of the file
            // path.
            if (userBg.type == 1) {
                var thumbnail = userBg.thumbnail
                coverUrl = if (thumbnail.isNullOrEmpty()) {
                    UploadManager.uploadBytes(extractVideoFrame(userBg.file), MD5.encode(userBg.file) + ".jpeg")
                } else {
                    UploadManager.uploadFile(File(thumbnail))
                }

                getAdapterPos()?.apply {
                    withContext(ExecPresenter.mainDispatcher) {
                        view?.showItemThumbnailUploaded(this@apply, coverUrl)
                    }
                }
            }
            LogUtil.debug("jdoe", coverUrl.toString())
            // The file upload runs as a child coroutine while this one forwards each percentage
            // received from the channel to the item's position.
            var deferred: Deferred<String?> = async {
                upload0(userBg, channel)
            }
            LogUtil.debug("jdoe", "block")
            getAdapterPos()?.apply {
                for (percent in channel) {
                    withContext(ExecPresenter.mainDispatcher) {
                        view?.showItemUploadProgress(this@apply, percent)
                    }
                }
            }
            // A missing ETag becomes an empty string.
            val md5 = deferred.await() ?: ""
            LogUtil.debug("jdoe", "$coverUrl  $md5")
            // The slot now holds what the server keeps: the uploaded file, with its cover for a
            // video, or the one uploaded picture as both for a photo.
            val fileUrl = MinioUploadManager.instance.urlOf(md5) ?: ""
            item.remoteBg = if (coverUrl != null) UserBg(1, coverUrl, fileUrl) else UserBg(0, fileUrl, fileUrl)
            getAdapterPos()?.apply {
                withContext(ExecPresenter.mainDispatcher) {
                    view?.showItemUploadResult(this@apply, md5)
                }
            }
        } catch (e: Exception) {
            getAdapterPos()?.apply {
                withContext(ExecPresenter.mainDispatcher) {
                    view?.showItemUploadError(this@apply, e)
                }
            }
            throw e
        } finally {
            // Closing the channel here also covers the failure paths.
            channel.close()
        }
    }

    private suspend fun upload0(
        userBg: UserBg,
        channel: Channel<Int>
    ): String? {
        return syncWithReturn(lock) {
            LogUtil.debug("jdoe", "syncWithReturn")
            // The ETag response header, with its quotes stripped, identifies the uploaded file.
            MinioUploadManager.instance.upload(userBg.file, ChannelProgressCb(channel))?.headers?.get("ETag")?.replace("\"", "")
        }
    }

    private fun updateRemoteUserInfo() {
        // Blocking request holding `lock`. It sends the current background list and stores the
        // returned UserInfo through UserManager.
        synchronized(lock) {
            val request = RestClient.builder().run {
                url("/xchat/user/userApi/UpdateUserInfo")
                params("background", collectBackgrounds())
                build(UserInfo::class.java)
            }
            val user = request.execute() as UserInfo
            UserManager.getInstance().updateUser(user)
        }
    }

    private fun collectBackgrounds(): List<UserBg> {
        val backgrounds = LinkedList<UserBg>()
        synchronized(items) {
            // Items still uploading or without a remote copy are left out. Adding each at the
            // front reverses list order, so the newest item, items[0], ends up last.
            items.forEach { item ->
                if (!item.isUploading) {
                    item.remoteBg?.apply {
                        backgrounds.add(0, this)
                    }
                }
            }
        }
        return backgrounds
    }

    private fun extractVideoFrame(path: String): ByteArray {
        return extractVideoFrame(Uri.fromFile(File(path)))
    }

    private fun extractVideoFrame(uri: Uri): ByteArray {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(KlCore.getContext(), uri)
            // The time is in microseconds, so 1 with OPTION_CLOSEST_SYNC takes the sync frame
            // nearest the start. It is compressed to JPEG at quality 100 and the bitmap is
            // recycled.
            val bitmap = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            ByteArrayOutputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                bitmap.recycle()
                out.toByteArray()
            }
        } finally {
            // The retriever is released even if reading or compressing throws.
            retriever.release()
        }
    }

    private fun validateVideo(item: ContactsDetailEditContract.Item) {
        // An item without local media fails validation; only videos are checked further.
        val userBg = item.userBg ?: throw RuntimeException()
        if (userBg.type == 1) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(KlCore.getContext(), Uri.fromFile(File(userBg.file)))
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
                LogUtil.debug("jdoe",duration.toString())
                // Duration metadata is in milliseconds, so 300000 is five minutes.
                if (duration > 300000L) {
                    throw NotifyUserException(KlCore.getContext().getString(R.string.upload_failed_res_large))
                }
            } finally {
                retriever.release()
            }
            val sizeInBytes = File(userBg.file).length()
            // 52428800 bytes is 50 × 1024 × 1024, that is 50 MiB. Both limits raise a
            // NotifyUserException with the same too-large message.
            if (sizeInBytes > 52428800) {
                throw NotifyUserException(KlCore.getContext().getString(R.string.upload_failed_res_large))
            }
        }
    }

    /**
     * Delivered on the main thread while registered between attachView and detachView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onEvent(event: UserInfoChangeEvent) {
        onOwnerInfoChange()
    }
}
