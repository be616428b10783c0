package vchat.common.async

import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.kevin.core.app.KlCore
import com.kevin.core.imageloader.FaceImageView
import com.kevin.core.imageloader.OnImageLoadedListener

/**
 * Loads image (fetching it into the image cache if it is remote) into a new image view that keeps
 * the picture's aspect ratio at the width it is given, and calls onFinish with that view on the
 * main thread once the image is shown or could not be loaded. Callable from any thread.
 */
fun loadIntoUseFitWidth(image: String?, onFinish: (ImageView) -> Unit) {
    // The view is made and loaded on the main thread, so the whole setup is posted there.
    Handler(Looper.getMainLooper()).post {
        val view = FaceImageView(KlCore.getApplicationContext())
        view.adjustViewBounds = true
        view.scaleType = ImageView.ScaleType.FIT_CENTER
        // Makes onFinish run once, even if progress reports 100% again or a failure follows.
        var done = false
        view.setOnImageLoadedListener(object : OnImageLoadedListener {
            override fun onLoadFailed(e: Throwable) {
                finish()
            }

            override fun onProgress(current: Int, total: Int) {
                // With total 0, the first progress report already counts as loaded.
                if (current >= total) finish()
            }

            private fun finish() {
                if (!done) {
                    done = true
                    onFinish(view)
                }
            }
        })
        view.load(image)
    }
}
