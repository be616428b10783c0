/*
 * One page of the VIP dialog pager. It shows the "tips" text and the "img_id" image resource that
 * VipMatchDialog puts into its arguments.
 */
package vchat.common.widget.main

import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import vchat.common.R
import vchat.common.mvp.ForegroundFragment
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

/**
 * vip匹配弹窗中的单页，显示提示文字和图片
 */
class VipMatchFragment : ForegroundFragment<ForegroundPresenter<ForegroundView>>() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_vip_match
    }

    override fun initView(view: View?) {
        val tips = arguments?.getString("tips")
        // The value is null only when there are no arguments at all. If the arguments exist but
        // the key is missing, getInt returns 0.
        val dateId = arguments?.getInt("img_id")

        val tvTips = requireView().findViewById<AppCompatTextView>(R.id.tv_tips)
        tvTips.text = tips

        if (dateId!=null){
            val iv=requireView().findViewById<AppCompatImageView>(R.id.iv_img)
            iv.setImageResource(dateId)
        }

    }

    override fun createPresenter(): ForegroundPresenter<ForegroundView> {
        return ForegroundPresenter()
    }
}
