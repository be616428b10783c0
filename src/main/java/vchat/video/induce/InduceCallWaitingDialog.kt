/*
 * Shows a centred dialog with a user's avatar and a circular progress view that the caller moves
 * forward. show puts the avatar URL into the fragment arguments, and onCreate reads it into
 * avatarUrl. onViewCreated binds both views and starts loading the avatar; after that, setProgress
 * forwards each value to the progress view.
 */
package vchat.video.induce

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager

import com.kevin.core.imageloader.FaceImageView

import vchat.common.mvp.CenterFragmentDialog
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.common.widget.CircleProgressView
import vchat.video.R

class InduceCallWaitingDialog : CenterFragmentDialog<ForegroundPresenter<ForegroundView>>() {

    /**
     * Both return false, so the dialog is not set to close on back or an outside tap.
     */
    override fun isCancelable(): Boolean = false
    override fun isTouchOutsideCancelable(): Boolean = false

    companion object {
        fun show(fragmentManager: FragmentManager, url: String): InduceCallWaitingDialog {
            val dialog = InduceCallWaitingDialog()
            val args = Bundle()
            args.putString("avatar", url)
            dialog.arguments = args
            dialog.showDialog(fragmentManager)
            return dialog
        }
    }

    private var avatarUrl: String? = null
    private var avatarView: FaceImageView? = null
    private var progressView: CircleProgressView? = null

    /**
     * Calls made before onViewCreated binds the progress view do nothing, because progressView is
     * still null.
     */
    fun setProgress(progress: Float) {
        progressView?.setProgress(progress)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        args?.run {
            // avatarUrl stays null if the key is missing, and that null is what load receives.
            avatarUrl = getString("avatar")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_induce_callwaiting, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        avatarView = view.findViewById<View>(R.id.user_avatar) as FaceImageView
        progressView = view.findViewById<View>(R.id.progress_view) as CircleProgressView

        // The placeholder is set before load is called on the same view.
        avatarView?.run {
            prepare()
            placeholder(R.drawable.default_avatar)
            load(avatarUrl)
        }
    }

    private var viewCache: HashMap<Int, View?>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
