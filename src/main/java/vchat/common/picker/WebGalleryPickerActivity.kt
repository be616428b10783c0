/*
 * Lets the user pick an image or video and returns the choice as a UserBg under the "PATH" extra.
 * With from_type 1 it skips the picker and goes straight to the camera. onCreate reads res_type
 * and from_type before the base class sets up. It then either hides the picker layout and launches
 * an image or video capture, or shows the picker on a white background. Capture results come back
 * through onActivityResult, and gallery or path picks come through the selection callbacks. On
 * success each route sets RESULT_OK with a UserBg whose first argument is 0 for images and 1 for
 * videos, then finishes.
 */
package vchat.common.picker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.kevin.core.utils.LogUtil

import vchat.common.R
import vchat.common.camera.IntentUtil
import vchat.common.greendao.user.UserBg
import vchat.common.mvp.ForegroundPresenter
import vchat.common.picker.GalleryPickerContract.GalleryEntryImage
import vchat.common.picker.GalleryPickerContract.GalleryEntryVideo
import vchat.common.util.SavePathUtils

class WebGalleryPickerActivity : AbsGalleryPickerActivity<ForegroundPresenter<*>>() {


    companion object {
        /**
         * Reads back the UserBg this activity puts under "PATH"; the cast assumes the extra is
         * present and is a UserBg.
         */
        fun getUserBgFromIntent(intent: Intent): UserBg {
            val extra: Parcelable = intent.getParcelableExtra("PATH")
            return extra as UserBg
        }
    }

    /**
     * Read from the launch intent in onCreate, and 0 when the extra is absent; chooses photo
     * versus video capture and, together with fromType, the page number sent by reportPageView.
     */
    private var resType: Int = 0
    private var fromType: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both extras are read before super.onCreate, so the values are already set while the base
        // class's onCreate runs.
        resType = intent.getIntExtra("res_type", 0)
        fromType = intent.getIntExtra("from_type", 0)
        super.onCreate(savedInstanceState)
        // from_type 为 1 时不显示选择界面,直接拍照或录像
        if (fromType == 1) {
            findViewById<LinearLayout>(R.id.root_view).visibility = View.GONE
            if (resType == 0) {
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The file path is saved before the camera is launched because the camera app
                // writes into this file, and onActivityResult builds the UserBg from capturePath
                // rather than from the returned data.
                val captureFile = createCaptureFile()
                val absolutePath = captureFile.absolutePath
                saveCapturePath(absolutePath)
                LogUtil.log("jdoe", "" + capturePath)
                val photoURI: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(this, "$packageName.fileprovider", captureFile)
                } else {
                    Uri.fromFile(captureFile)
                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                // If no app can handle the capture intent, the failure is only logged and the
                // activity stays open with its layout hidden.
                try {
                    startActivityForResult(cameraIntent, 10005)
                } catch (e: Exception) {
                    LogUtil.e("jdoe", "[cache]", e)
                }
            } else {
                // Video capture uses request code 10006, which onActivityResult matches to look up
                // the recorded file.
                IntentUtil.recordVideo(this, SavePathUtils.videoDir, savePath, 10006)
            }
        } else {
            findViewById<LinearLayout>(R.id.root_view).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.root_view).setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result is set only on RESULT_OK; a cancelled capture sets none, and the activity still
        // finishes below.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                10005 -> {
                    // The photo result is put on the activity's own launch intent, which is then
                    // returned as the result data.
                    intent.putExtra(
                        "PATH",
                        UserBg(0, capturePath, capturePath)
                    )
                    setResult(Activity.RESULT_OK, intent)
                }
                10006 -> {
                    // The recorded file is looked up again through IntentUtil rather than taken
                    // from data; if it comes back null, no result is set.
                    val path = IntentUtil.getVideoFile(this, true)?.absolutePath
                    if (path != null) {
                        val intent = Intent()
                        intent.putExtra(
                            "PATH",
                            UserBg(1, path, path)
                        )
                        setResult(Activity.RESULT_OK, intent)
                    }
                }
            }
        }
        // Both capture request codes end the activity whatever the result code, since in capture
        // mode the picker layout is hidden.
        if (requestCode == 10005 || requestCode == 10006) {
            finish()
        }
    }

    override fun onPathSelected(path: String) {
        super.onPathSelected(path)
        val intent = Intent()
        intent.putExtra("PATH", UserBg(0, path, path))
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onVideoPathSelected(path: String) {
        super.onPathSelected(path)
        val intent = Intent()
        intent.putExtra("PATH", UserBg(1, path, path))
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onImageEntrySelected(image: GalleryEntryImage) {
        val intent = Intent()
        intent.putExtra("PATH", UserBg(0, image.path, image.path))
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onVideoEntrySelected(video: GalleryEntryVideo) {
        val intent = Intent()
        // A video without a cover path gets an empty string as its first path, while the video
        // file itself is always passed second.
        intent.putExtra("PATH", UserBg(1, video.coverPath ?: "", video.path))
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Direct-capture launches report nothing. Otherwise res_type 0, 1 and 2 each map to one page
     * number for from_type 0 and another for any other from_type. For example, res_type 1 with
     * from_type 0 reports 8, and res_type values outside 0 to 2 report nothing.
     */
    override fun reportPageView() {
        if (fromType == 1) {
            return
        }
        when (resType) {
            0 -> {
                if (fromType == 0) {
                    presenter.reportPage(3)
                } else {
                    presenter.reportPage(19)
                }
            }
            1 -> {
                if (fromType == 0) {
                    presenter.reportPage(8)
                } else {
                    presenter.reportPage(40)
                }
            }
            2 -> {
                if (fromType == 0) {
                    presenter.reportPage(11)
                } else {
                    presenter.reportPage(27)
                }
            }
        }
    }

}
