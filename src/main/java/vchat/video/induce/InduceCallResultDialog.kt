/*
 * Shows a centred dialog that tells the user whether a call was agreed to or rejected and names
 * the other user. show packs the agree flag and the name into the fragment arguments and shows the
 * dialog. onCreate reads them back into fields, and onViewCreated then picks the icon and the text
 * from those fields.
 */
package vchat.video.induce

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager

import com.kevin.core.app.KlCore

import vchat.common.mvp.CenterFragmentDialog
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.video.R

class InduceCallResultDialog : CenterFragmentDialog<ForegroundPresenter<ForegroundView>>() {

    /**
     * Both return false, so the dialog is not set to close on back or an outside tap; the caller
     * keeps the instance that show returns.
     */
    override fun isCancelable(): Boolean = false
    override fun isTouchOutsideCancelable(): Boolean = false

    companion object {
        fun show(fragmentManager: FragmentManager, agree: Boolean, userName: String): InduceCallResultDialog {
            val dialog = InduceCallResultDialog()
            val args = Bundle()
            // These keys must match the ones read in onCreate; unlike fields, fragment arguments
            // are kept when the fragment is recreated.
            args.putBoolean("agree", agree)
            args.putString("user_name", userName)
            dialog.arguments = args
            dialog.showDialog(fragmentManager)
            return dialog
        }
    }

    /**
     * These defaults apply when no arguments were set, giving the reject icon and text with an
     * empty name.
     */
    private var agree : Boolean = false
    private var userName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        args?.run {
            agree = getBoolean("agree")
            // The default covers a missing key, so userName never becomes null.
            userName = getString("user_name", "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_induce_callresult, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val contentImage = view.findViewById<View>(R.id.content_image) as AppCompatImageView
        val contentText = view.findViewById<View>(R.id.content_text) as AppCompatTextView

        if (agree) {
            contentImage.setImageResource(R.mipmap.induce_call_agree_icon)
            // The name is formatted into the string resource through the application context
            // rather than the fragment's own context.
            contentText.text = String.format(KlCore.getApplicationContext().getString(R.string.induce_call_agree_content), userName)
        } else {
            contentImage.setImageResource(R.mipmap.induce_call_reject_icon)
            contentText.text = String.format(KlCore.getApplicationContext().getString(R.string.induce_call_reject_content), userName)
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
