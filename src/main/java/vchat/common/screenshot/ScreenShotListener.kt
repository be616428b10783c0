/*
 * Reports screenshots by watching the media store's external images. Between startListen and
 * stopListen, each change there looks up the newest image and hands its path to the listener if it
 * looks like a screenshot.
 */
package vchat.common.screenshot

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

/**
 * Watches the media store while listening, and reports each new image whose path names it a
 * screenshot.
 */
class ScreenShotListener private constructor(private val context: Context) {

    fun interface OnScreenShotListener {
        fun onScreenShot(filePath: String)
    }

    private var listener: OnScreenShotListener? = null
    private var lastPath: String? = null

    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            val path = latestImagePath() ?: return
            // Change notifications can repeat for one file, so lastPath keeps the same path from
            // being reported twice in a row; the match ignores case.
            if (path != lastPath && path.lowercase().contains("screenshot")) {
                lastPath = path
                listener?.onScreenShot(path)
            }
        }
    }

    fun setListener(listener: OnScreenShotListener?) {
        this.listener = listener
    }

    fun startListen() {
        context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
    }

    fun stopListen() {
        context.contentResolver.unregisterContentObserver(observer)
    }

    private fun latestImagePath(): String? {
        return try {
            context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.ImageColumns.DATA), null, null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " DESC")?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            // A failed query or an empty table gives no path, so that change is skipped.
            null
        }
    }

    companion object {
        /**
         * Holds the application context, so the activity that creates the listener is not kept
         * alive by it.
         */
        fun newInstance(context: Context): ScreenShotListener = ScreenShotListener(context.applicationContext)
    }
}
