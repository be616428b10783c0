/*
 * Centered dialog that prompts the user to update the app and opens the update link. showIfNewer
 * compares the server config's versionCode with the installed one and calls show, which packs
 * info, url and title into the fragment arguments. onCreate reads them back, and onViewCreated
 * puts them into the views and wires the update button to a browsable VIEW intent. Because the
 * values travel in the fragment arguments rather than constructor parameters, they survive the
 * fragment being recreated.
 */
package vchat.common.widget.dialog

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import vchat.common.R
import vchat.common.entity.response.ConfigInfo
import vchat.common.mvp.CenterFragmentDialog
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.common.util.StringUtil

class UpdateVersionDialog : CenterFragmentDialog<ForegroundPresenter<ForegroundView>?>() {

    /**
     * These fields hold empty strings until onCreate copies them from the arguments.
     */
    private var info: String = ""
    /**
     * Readable from outside, but set only from the arguments.
     */
    var url: String = ""
        private set
    private var title: String = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Without arguments, the fields keep their empty defaults.
        if (args != null) {
            info = args.getString("info").toString()
            url = args.getString("url").toString()
            title = args.getString("title").toString()
        }
    }

    public override fun isTouchOutsideCancelable(): Boolean {
        return false
    }

    public override fun onCreateView(inflater: LayoutInflater,
                                     container: ViewGroup?,
                                     savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_update_version, null)
    }

    public override fun onViewCreated(view: View,
                                      savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val contentView : AppCompatTextView = requireView().findViewById(R.id.tv_content)
        val titleView : AppCompatTextView = requireView().findViewById(R.id.tv_title)
        contentView.text = info
        titleView.text = title
        val updateView : AppCompatTextView = requireView().findViewById(R.id.tv_update)
        updateView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val uri = Uri.parse(url)
                // CATEGORY_BROWSABLE limits the match to activities that accept links opened from
                // a browser. If nothing matches (e.g. an empty url), the tap does nothing.
                val intent = Intent("android.intent.action.VIEW")
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.data = uri
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
            }
        })
    }

    companion object {
        /**
         * Shows the prompt when the server's config names a version newer than this app's.
         */
        @JvmStatic
        fun showIfNewer(activity: FragmentActivity, config: ConfigInfo) {
            // No version in the config means no prompt.
            val version = config.version ?: return
            // Skips a finishing activity and any versionCode equal to or below the installed code;
            // e.g. server 42 with installed 41 shows the prompt, while 41 or lower does not.
            if (activity.isFinishing || version.versionCode <= StringUtil.getVersionCode(activity)) {
                return
            }
            // A missing info, url or title becomes an empty string.
            show(activity.supportFragmentManager, version.info ?: "", version.url ?: "", version.title ?: "")
        }

        /**
         * Shows the prompt directly, without the version check.
         */
        fun show(fragmentManager: FragmentManager,
                 info: String,
                 url: String,
                 title: String) {
            val dialog = UpdateVersionDialog()
            val args = Bundle()
            args.putString("info", info)
            args.putString("url", url)
            args.putString("title", title)
            dialog.setArguments(args)
            dialog.showDialog(fragmentManager)
        }
    }
}
