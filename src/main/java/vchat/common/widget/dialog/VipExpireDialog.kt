/*
 * Shows a VIP-expiry prompt whose text, image and analytics codes depend on an integer type from 1
 * to 4. The constructor stores the type in the fragment arguments, derives the codes and logs the
 * show event. onViewCreated reads the type back from the arguments, derives the codes again and
 * binds the tips before wiring the buttons. The continue button logs a click and opens the VIP
 * center with the type's from code, while the close icon logs its own click code; both then
 * dismiss.
 */
package vchat.common.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import vchat.common.R
import vchat.common.analytics.Analytics
import vchat.common.manager.LocalH5Provider
import vchat.common.mvp.CenterFragmentDialog
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.common.widget.main.VipSubcribeView

class VipExpireDialog : CenterFragmentDialog<ForegroundPresenter<ForegroundView>> {

    /**
     * Selects one of four variants; any other value leaves every code and the tips at their
     * defaults.
     */
    private var type = 0
    private var showCode = ""
    var closeCode = ""
        private set
    var vipClickCode = ""
        private set
    var fromCode = ""
        private set

    /**
     * The no-argument form is the one the system re-creates the dialog with; the type then comes
     * back from the arguments in onViewCreated.
     */
    constructor() : this(0)
    constructor(type: Int) {
        this.type = type
        arguments = Bundle().apply { putInt("type", type) }
        initCodes()
        // Logged when the dialog object is built rather than when it is shown, so a dialog created
        // but never shown is still counted.
        Analytics.instance.trackShow(showCode)
    }

    override fun showDialog(fragmentManager: FragmentManager?) {
        super.showDialog(fragmentManager)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_vip_expire, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reading from arguments rather than trusting the field keeps a re-created instance on the
        // type it was opened with; initCodes must follow so the click handlers see matching codes.
        type = requireArguments().getInt("type")
        initCodes()
        bindTips()
        val vipSubcribeView: VipSubcribeView? = requireView().findViewById(R.id.tv_vip)
        vipSubcribeView?.setText(getString(R.string.string_continue))
        val vipLayout = requireView().findViewById<FrameLayout>(R.id.tv_vip)
        vipLayout?.setOnClickListener {
            Analytics.instance.trackClick(vipClickCode)
            // For example, type 2 gives fromCode "48", so the page opens with "?from=48".
            LocalH5Provider.getInstance().openVipCenter(context, getString(R.string.vip_center), "?from=$fromCode")
            dismiss()
        }
        val closeView: ImageView? = requireView().findViewById(R.id.iv_close)
        closeView?.setOnClickListener {
            Analytics.instance.trackClick(closeCode)
            dismiss()
        }
    }

    protected override fun isTouchOutsideCancelable(): Boolean {
        return false
    }

    /**
     * Maps type to four codes: fromCode goes into the VIP center query and the others go to
     * Analytics; for example, type 3 sets them to 46, 1011, 1012 and 1013.
     */
    fun initCodes() {
        if (type == 1) {
            fromCode = "47"
            showCode = "1014"
            vipClickCode = "1015"
            closeCode = "1016"
        } else if (type == 2) {
            fromCode = "48"
            showCode = "1017"
            vipClickCode = "1018"
            closeCode = "1019"
        } else if (type == 3) {
            fromCode = "46"
            showCode = "1011"
            vipClickCode = "1012"
            closeCode = "1013"
        } else if (type == 4) {
            fromCode = "45"
            showCode = "1008"
            vipClickCode = "1009"
            closeCode = "1010"
        }
    }

    /**
     * Needs the view to exist, since requireView throws otherwise, so it is only called from
     * onViewCreated.
     */
    fun bindTips() {
        if (type == 1) {
            val textView = requireView().findViewById<AppCompatTextView>(R.id.tv_tips)
            textView.text = getString(R.string.string_vip_exprie_visitors)
            requireView().findViewById<AppCompatImageView>(R.id.iv_info).setImageResource(R.mipmap.ic_see_visitors)
        } else if (type == 2) {
            val textView = requireView().findViewById<AppCompatTextView>(R.id.tv_tips)
            textView.text = getString(R.string.string_vip_exprie_message)
            requireView().findViewById<AppCompatImageView>(R.id.iv_info).setImageResource(R.mipmap.ic_free_messagers)
        } else if (type == 3) {
            val textView = requireView().findViewById<AppCompatTextView>(R.id.tv_tips)
            textView.text = getString(R.string.string_vip_exprie_newbie)
            requireView().findViewById<AppCompatImageView>(R.id.iv_info).setImageResource(R.mipmap.ic_newbie_refresh)
        } else if (type == 4) {
            val textView = requireView().findViewById<AppCompatTextView>(R.id.tv_tips)
            textView.text = getString(R.string.string_vip_exprie_video_match)
            requireView().findViewById<AppCompatImageView>(R.id.iv_info).setImageResource(R.mipmap.ic_vip_video_match)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
