/*
 * Turns camera JPEG bytes into a downsampled, upright preview bitmap and saves the last shown
 * preview as a JPEG. processFrame decodes the bounds, picks a sample size with
 * calculateSampleSize, decodes, and for raw frames applies rotateAndMirror before showing the
 * bitmap. The shown bitmap is kept in lastBitmap, which savePhoto reads and each new frame or
 * detachView recycles, so saving fails until one frame has been shown.
 */
package vchat.faceme.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.TimeUtils
import com.google.android.cameraview.CameraView
import com.kevin.core.utils.LogUtil
import vchat.common.util.SavePathUtils
import java.io.File
import java.text.SimpleDateFormat

class CameraPresenter : CameraContract.Presenter() {

    /**
     * Only reference to the displayed preview; it is replaced in onResult, recycled by
     * releaseBitmap and read by savePhoto.
     */
    private var lastBitmap: Bitmap? = null

    private fun calculateSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var width = options.outWidth
        var height = options.outHeight

        // Swaps so width is the shorter side. Example: a 4000x3000 frame with 600x600 requested
        // becomes 3000x4000 with halves 1500 and 2000; the loop stops at 4 because 1500/4=375 is
        // not above 600, so the decode is about 1000x750.
        if (width > height) {
            width = height.also { height = width }
        }

        // Largest power of two that keeps both half dimensions above the requested size
        var inSampleSize = 1
        if (width > reqWidth || height > reqHeight) {
            val halfWidth = width / 2
            val halfHeight = height / 2

            while (halfWidth / inSampleSize > reqWidth && halfHeight / inSampleSize > reqHeight) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    private fun rotateAndMirror(view: CameraView, bitmap: Bitmap): Bitmap {
        val right = bitmap.width
        val hight = bitmap.height
        val rotatedBitmap: Bitmap
        // Only landscape bitmaps are rotated, 270 degrees for the front camera and 90 for the
        // back, about the centre; portrait ones pass through.
        if (right > hight) {
            val matrix = Matrix()
            if (view.getFacing() == CameraView.FACING_FRONT) {
                matrix.setRotate(270f, (right / 2).toFloat(), (hight / 2).toFloat())
            } else {
                matrix.setRotate(90f, (right / 2).toFloat(), (hight / 2).toFloat())
            }
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, right, hight, matrix, true)
        } else {
            rotatedBitmap = bitmap
        }
        val matrix = Matrix()
        // Front frames are flipped horizontally; back frames get an identity matrix, for which
        // createBitmap may return its source itself.
        if (view.getFacing() == CameraView.FACING_FRONT) {
            matrix.setScale(-1f, 1f)
        }
        val mirrorBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.width, rotatedBitmap.height, matrix, true)
        // Frees only the intermediate rotated copy, never the input or the returned bitmap; the
        // input is left to processFrame.
        if (rotatedBitmap != bitmap && rotatedBitmap !== mirrorBitmap) {
            rotatedBitmap.recycle()
        }
        return mirrorBitmap
    }

    private fun releaseBitmap() {
        LogUtil.e("camera_debug", "", RuntimeException())
        lastBitmap?.recycle()
        lastBitmap = null
    }

    override fun processFrame(cameraView: CameraView?, data: ByteArray) {
        execInternal(object : Exec<Bitmap>() {
            override fun compute(): Bitmap {
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                options.inPreferredConfig = Bitmap.Config.RGB_565
                BitmapFactory.decodeByteArray(data, 0, data.size, options);
                options.inSampleSize = calculateSampleSize(options, 600, 600)
                options.inJustDecodeBounds = false

                var bitmapPreview: Bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options)
                // Only a raw frame of the camera view is turned upright; a finished photo already is.
                val previewBitmap = if (cameraView == null) bitmapPreview else rotateAndMirror(cameraView, bitmapPreview)
                // When cameraView is null or no copy was made, both names hold one bitmap and it
                // is kept.
                if (bitmapPreview != previewBitmap) bitmapPreview.recycle()
                bitmapPreview = previewBitmap
                return bitmapPreview

            }

            override fun onResult(e: Bitmap) {
                view.showPreview(e)
                // The identity check keeps the bitmap just shown from being recycled if the same
                // one arrives again.
                if (e !== lastBitmap) {
                    releaseBitmap()
                    lastBitmap = e
                }
            }
        })
    }

    override fun savePhoto() {
        execInternal(object : Exec<String?>(true) {
            override fun compute(): String? {
                // With no shown preview the result is null and the view gets onSaveFailed;
                // otherwise the JPEG goes to the image directory under a timestamped name.
                lastBitmap?.let { bitmap ->
                    val out = File(SavePathUtils.getImageDir(), TimeUtils.getNowString(SimpleDateFormat("yyyyMMddhhmmss")) + ".jpg")
                    ImageUtils.save(bitmap, out, Bitmap.CompressFormat.JPEG)
                    return out.absolutePath
                }
                return null
            }

            override fun onResult(s: String?) {
                if (s == null) {
                    view?.onSaveFailed()
                } else {
                    view?.onPhotoSaved(s)
                }
            }

        })
    }

    override fun detachView() {
        super.detachView()
        releaseBitmap()
    }
}
