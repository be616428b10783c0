/*
 * Lets the user pick one png or jpg image and returns its path to the caller as the PATH extra
 * with RESULT_OK.
 */
package vchat.common.picker

import android.app.Activity
import android.content.Intent

import vchat.common.mvp.ForegroundPresenter

class SingleImagePickerActivity : AbsGalleryPickerActivity<ForegroundPresenter<*>>() {

    companion object {

        fun start(context: Activity, requestCode: Int) {
            context.startActivityForResult(Intent(context, SingleImagePickerActivity::class.java), requestCode)
        }

        /**
         * Reads the extra that onPathSelected puts into the result intent.
         */
        fun getPathFromResult(intent: Intent) : String {
            return intent.getStringExtra("PATH")
        }

    }

    override fun onPathSelected(path: String) {
        super.onPathSelected(path)
        val intent = Intent()
        intent.putExtra("PATH", path)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Bits 1 and 2 select png and jpg/jpeg; no camera bits are set.
     */
    override fun loadImages() {
        // png and jpg
        presenter.loadFolders(3)
    }

}
