/*
 * Shows a prompt about a video-match partner that offers either to chat and continue or to buy
 * VIP. The constructor snapshots the cost flag, charge, free count, balance and a duration from
 * VideoMatchManager, and logs one of two show events. onViewCreated then fills in the partner's
 * avatar, level and name and uses those snapshots to pick which buttons appear. Every button
 * dismisses the dialog; before that, the action button logs a click and calls Listener.onAction,
 * and the VIP button logs a click and opens the VIP center.
 */
package vchat.common.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alibaba.android.arouter.launcher.ARouter
import com.kevin.core.imageloader.FaceImageView
import vchat.common.R
import vchat.common.analytics.Analytics
import vchat.common.constant.Values
import vchat.common.entity.matchvideo.MatchInfo
import vchat.common.manager.LocalH5Provider
import vchat.common.mvp.CenterFragmentDialog
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.common.util.TimeUtil
import vchat.common.video.VideoMatchManager
import vchat.common.widget.main.MyLevelView

class VipGuideDialog : CenterFragmentDialog<ForegroundPresenter<ForegroundView>> {
    private var listener: Listener? = null
    private var showCost = false
    private var cost = 0
    private var freeCount = 0
    private var duration: Long = 0
    private var balance: Long = 0
    private var matchInfo: MatchInfo? = null

    /**
     * Used when the system re-creates the dialog: matchInfo and listener stay null, so nothing is
     * bound and the action button only logs and dismisses.
     */
    constructor() {}
    constructor(matchInfo: MatchInfo?, listener: Listener) {
        this.listener = listener
        // These values are read once here and not refreshed, so the dialog reflects the manager's
        // state at the time it was built.
        showCost = VideoMatchManager.getInstance().isMcnFlag()
        cost = VideoMatchManager.getInstance().getMcnChargeTotal()
        freeCount = VideoMatchManager.getInstance().getVideoDateCount()
        balance = VideoMatchManager.getInstance().getBalance()
        duration = VideoMatchManager.getInstance().getLastSyncTime()
        this.matchInfo = matchInfo

        if (freeCount < 1) { //为0不能免费
            Analytics.instance.trackShow("135")
        } else {
            Analytics.instance.trackShow("134")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.vip_guide_dialog, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val faceImageView = view.findViewById<FaceImageView>(R.id.face_image_view)
        val tips = view.findViewById<AppCompatTextView>(R.id.tips)
        val name = view.findViewById<AppCompatTextView>(R.id.name)
        val time = view.findViewById<AppCompatTextView>(R.id.time)
        val costValue = view.findViewById<AppCompatTextView>(R.id.cost_value)
        val toAction = view.findViewById<AppCompatTextView>(R.id.to_action)
        val toChat = view.findViewById<AppCompatTextView>(R.id.to_chat)
        val myLevelView = view.findViewById<MyLevelView>(R.id.my_level_view)
        val beVip = view.findViewById<ConstraintLayout>(R.id.be_vip)
        // Without matchInfo, the partner fields and the button visibility keep their layout
        // defaults.
        matchInfo?.let {
            val userBase = it.userBase!!
            myLevelView.setMeLevel(userBase.getLevel())
            faceImageView.prepare()
            faceImageView.loadImage(userBase.getAvatar())
            name.text = it.userBase?.nickname
            time.text = getString(R.string.duration_time, TimeUtil.formatDuration(duration))
            // Without showCost, the cost line keeps its layout visibility.
            if (showCost) {
                costValue.visibility = View.VISIBLE
                costValue.text = getString(R.string.cost_value, "" + cost.toString())
            }
            // The VIP offer replaces the chat and action buttons only when no free use is left and
            // the balance cannot cover the charge: freeCount 0, balance 5 and cost 10 show the
            // offer, while balance 10 or freeCount 1 shows chat and action.
            if (freeCount < 1 && balance < cost) { //为0不能免费
                tips.visibility = View.VISIBLE
                beVip.visibility = View.VISIBLE
                toChat.visibility = View.GONE
                toAction.visibility = View.GONE
            } else {
                toAction.visibility = View.VISIBLE
                toChat.visibility = View.VISIBLE
                beVip.visibility = View.GONE
                beVip.visibility = View.GONE
            }
        }

        view.findViewById<View>(R.id.iv_close).setOnClickListener {
            dismiss()
        }
        toChat.setOnClickListener {
            // Opens the private conversation, and logs the click, only when the partner, its user
            // base and its id are all present; the dialog closes either way.
            matchInfo?.let { info ->
                info.userBase?.let { base ->
                    base.ryId?.let {
                        Analytics.instance.trackClick("137")
                        val postcard = ARouter.getInstance().build("/message/conversation/detail")
                        postcard.withString("targetId", it)
                        postcard.withInt("type", Values.CONVERSATION_PRIVATE)
                        postcard.navigation(activity)
                    }
                }
            }
            dismiss()
        }
        beVip.setOnClickListener {
            Analytics.instance.trackClick("136")
            // Unlike VipExpireDialog, this query uses a fixed source.
            LocalH5Provider.getInstance().openVipCenter(context, getString(R.string.vip_center), "?from=31")
            dismiss()
        }
        toAction.setOnClickListener {
            Analytics.instance.trackClick("138")
            listener?.onAction()
            dismiss()
        }
    }

    override fun isTouchOutsideCancelable(): Boolean {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface Listener {
        fun onAction()
    }
}
