/*
 * Shows a VIP bonus dialog that only its two buttons can close. Each button dismisses it first;
 * then "call later" runs the optional ToastShow callback, and "call now" forwards the click to
 * listener and logs an analytics click.
 */
package vchat.common.widget.dialog

import android.app.Activity
import android.view.View
import android.widget.TextView
import vchat.common.R
import vchat.common.analytics.Analytics
import vchat.common.singleClick

class VipBonusDialog(context: Activity, val listener: View.OnClickListener?) : BaseDialog(context) {

    var toastShow: ToastShow? = null

    init {

        setContentView(R.layout.dialog_vip_bonus)
        setCanceledOnTouchOutside(false)
        setCancelable(false)

        findViewById<TextView>(R.id.tv_call_later).setOnClickListener {
            dismiss()
            toastShow?.onShow()
        }

        findViewById<TextView>(R.id.tv_call_now)?.singleClick {
            dismiss()
            listener?.onClick(it)
            Analytics.instance.trackClick("180")
        }
    }

    val isHidden: Boolean
        get() = !showing

    override fun dismiss() {
        super.dismiss()
        showing = false
    }

    fun setFreeMinutes(min: Int?) {
        findViewById<TextView>(R.id.tvChance)?.text = "$min min free call with beauties!"
    }

    override fun show() {
        showing = true
        super.show()
    }

    interface ToastShow {
        fun onShow()
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by all instances, and dismissing any one of them
         * sets it false.
         */
        @Volatile private var showing = false
    }
}
