package vchat.faceme.camera

import android.graphics.Bitmap
import com.google.android.cameraview.CameraView
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

interface CameraContract {


    /**
     * Screen side of the camera flow; receives the decoded preview frame and the result of a save.
     */
    interface View : ForegroundView {

        fun showPreview(bitmap: Bitmap)
        fun onPhotoSaved(path: String)
        fun onSaveFailed()
    }

    abstract class Presenter : ForegroundPresenter<View>() {
        /**
         * Decodes one JPEG frame from the camera view off the main thread and shows it; with no
         * camera view (a finished photo) it is shown as taken.
         */
        abstract fun processFrame(cameraView: CameraView?, data: ByteArray)
        abstract fun savePhoto()
    }
}
