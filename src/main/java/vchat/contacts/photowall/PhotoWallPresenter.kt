/*
 * Manages a nine-slot wall of the owner's background photos and videos. loadItems builds the slots
 * from the owner's stored backgrounds, padded with empty slots. chooseItem records a target slot,
 * and setChosenPhoto places a picked media in it and starts a background upload. save sends the
 * finished uploads to the server. The items list and chosenItem are shared by all methods, so
 * chooseItem must come before setChosenPhoto or the pick is ignored. Upload progress flows from
 * the upload callback through a channel to the view on the main dispatcher.
 */
package vchat.contacts.photowall

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

import com.kevin.core.app.KlCore
import com.kevin.core.http.net.RestClient
import com.kevin.core.utils.LogUtil

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

import vchat.common.entity.response.UserInfo
import vchat.common.greendao.user.User
import vchat.common.greendao.user.UserBg
import vchat.common.manager.UploadManager
import vchat.common.manager.UserManager
import vchat.common.mvp.NotifyUserException
import vchat.common.widget.ToastUtils

class PhotoWallPresenter : PhotoWallContract.Presenter() {
    private val items = ArrayList<PhotoWallContract.Item>()
    private var chosenItem: PhotoWallContract.Item? = null

    /**
     * Clearing both uploaded and chosen empties the slot, so collectBackgrounds no longer includes
     * it.
     */
    override fun resetItem(item: PhotoWallContract.Item) {
        item.uploaded = null
        item.chosen = null
        view?.refreshItem(item)
    }

    override fun chooseItem(choose: PhotoWallContract.Item) {
        chosenItem = choose
    }

    /**
     * Any slot still uploading counts as a change; otherwise the finished uploads, in slot order,
     * are compared with the stored list, so reordering or clearing a slot also counts.
     */
    override fun hasChanges(): Boolean {
        items.forEach {
            if (it.uploading) {
                return true
            }
        }

        val cur = ArrayList<UserBg>()
        User.createOwner().background_img?.let { cur.addAll(it) }

        return collectBackgrounds() != cur
    }

    override fun loadItems() {
        launchExec {
            val bgs = User.createOwner().background_img

            items.clear()
            var id = 0
            bgs?.forEach {
                items.add(PhotoWallContract.Item(id++, it, null))
            }
            // With 4 stored backgrounds, remain is 5 and ids 0 to 8 fill nine slots; with more
            // than nine stored, remain is negative, the range is empty and no padding is added.
            val remain = 9 - (bgs?.size ?: 0)
            for (i in 0 until remain) {
                items.add(PhotoWallContract.Item(id++, null, null))
            }
            withContext(mainDispatcher) {
                items.forEach {
                    view?.refreshItem(it)
                }
            }
        }
    }

    override fun setChosenPhoto(userBg: UserBg) {
        chosenItem?.let {
            it.chosen = userBg
            view?.refreshItem(it)
            uploadItem(it)
        }
    }

    override fun save() {
        // Saving is refused during any upload because collectBackgrounds skips uploading slots and
        // would silently drop them from the request.
        items.forEach { item ->
            if (item.uploading) {
                ToastUtils.show("Please wait to upload")
                return
            }
        }

        launchExec {
            // The request is sent only when something changed, but the view is refreshed either
            // way.
            if (hasChanges()) {
                val data = RestClient.getInstance()
                    .url("/xchat/user/userApi/UpdateUserInfo")
                    .addParam("background", collectBackgrounds())
                    .build(UserInfo::class.java)
                    .execute()

                UserManager.getInstance().updateUser(data)
            }

            view?.let { st ->
                withContext(mainDispatcher) {
                    st.refreshView()
                }
            }
        }
    }

    /**
     * Only type 1 media is checked: it is rejected when longer than 5 minutes (300000 ms) or
     * larger than 50 MiB (52428800 bytes).
     */
    private fun checkVideo(item: PhotoWallContract.Item) {
        val bg = item.chosen ?: throw RuntimeException()

        if (bg.type == 1) {
            val duration = 5 * 60 * 1000
            val retr = MediaMetadataRetriever()
            try {
                retr.setDataSource(KlCore.getContext(), Uri.fromFile(File(bg.file)))
                val time = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                LogUtil.log("devtag", time.toLong().toString())
                if (time.toLong() > duration) {
                    throw NotifyUserException("This video is too large")
                }
            } finally {
                // Releasing in finally frees the retriever even when the duration check throws.
                retr.release()
            }

            if (File(bg.file).length() > 50 * 1048576) {
                throw NotifyUserException("This video is too large")
            }
        }
    }

    private fun extractVideoFrame(path: String): ByteArray {
        val retr = MediaMetadataRetriever()
        try {
            retr.setDataSource(KlCore.getContext(), Uri.fromFile(File(path)))
            // Takes the sync frame closest to 1 microsecond and encodes it as JPEG at quality 100;
            // the bitmap is recycled once its bytes are in the stream.
            val bmp = retr.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            val stream = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            bmp.recycle()
            return stream.toByteArray()
        } finally {
            retr.release()
        }
    }

    /**
     * Slots that are uploading or have no upload result are skipped, so the list keeps slot order
     * without gaps.
     */
    private fun collectBackgrounds(): List<UserBg> {
        val arr = ArrayList<UserBg>()
        for (item in items) {
            if (!item.uploading)
                item.uploaded?.let { arr.add(it) }
        }
        return arr
    }

    private fun uploadItem(item: PhotoWallContract.Item) {
        LogUtil.log("devtag", item.toString())
        val chosen = item.chosen ?: return

        launchExec(false) {
            withContext(mainDispatcher) {
                // Progress 1 marks the upload as started before any bytes are sent.
                item.uploading = true
                item.progress = 1
                view?.refreshItem(item)
            }

            val channel = Channel<Int>()
            try {
                checkVideo(item)

                var thumb: String? = null
                // For a video, the thumbnail is uploaded first, named "<index>.jpeg" when
                // extracted from the file, and this step accounts for the first 10 percent of
                // progress.
                if (chosen.type == 1) {
                    thumb = if (chosen.thumbnail.isNullOrEmpty()) {
                        val frame = extractVideoFrame(chosen.file)
                        UploadManager.uploadBytes(frame, item.index.toString() + ".jpeg")
                    } else {
                        UploadManager.uploadFile(File(chosen.thumbnail))
                    }

                    withContext(mainDispatcher) {
                        item.progress = 10
                        view?.refreshItem(item)
                    }
                }
                LogUtil.log("devtag", thumb.toString())

                // the upload reports its progress through the channel and closes it when done
                var lastProgress = 0
                // Only rising values are offered; on this unbuffered channel, offer drops a value
                // when the loop below is not ready to receive it.
                val upload = async {
                    try {
                        UploadManager.uploadFile(File(chosen.file)) { progress ->
                            if (progress > lastProgress) {
                                lastProgress = progress
                                channel.offer(progress)
                            }
                        }
                    } finally {
                        channel.close()
                    }
                }
                LogUtil.log("devtag", "block")

                // The loop ends when the upload's finally closes the channel, whether the upload
                // succeeded or failed.
                for (progress in channel) {
                    withContext(mainDispatcher) {
                        // Upload progress is scaled into the 10 to 100 range: 50 becomes 10 + 45 =
                        // 55, and 100 becomes 100.
                        item.progress = (10 + progress * 0.9).toInt()
                        view?.refreshItem(item)
                    }
                }

                // A null upload result is stored as an empty string.
                val bg = upload.await() ?: ""

                LogUtil.log("devtag", "${thumb}  $bg")
                withContext(mainDispatcher) {
                    // A video becomes type 1 with the thumbnail and file URLs; an image becomes
                    // type 0 with its URL in both places.
                    item.uploaded = if (thumb != null) UserBg(1, thumb, bg) else UserBg(0, bg, bg)
                    item.uploading = false
                    item.progress = 100
                    view?.refreshItem(item)
                }
            } catch (e: Exception) {
                withContext(mainDispatcher) {
                    item.uploading = false
                    item.progress = 0
                    item.chosen = null
                    view?.refreshItem(item)
                }

                throw e
            } finally {
                // Closing again covers failures before the async block ran; closing an already
                // closed channel has no effect.
                channel.close()
            }
        }
    }
}
