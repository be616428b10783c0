/*
 * Shows one match record. It reads a UserListBean.MatchUser from the "match_user" argument and
 * fills the name, avatar, signature, age and sex view, and the hang-up time as month/day
 * hour:minute. It uses a plain ForegroundPresenter with no logic of its own.
 */
package vchat.common.widget.main

import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.kevin.core.imageloader.FaceImageView
import com.kevin.core.utils.DateUtil

import java.util.Date

import vchat.common.R
import vchat.common.entity.UserListBean
import vchat.common.mvp.ForegroundFragment
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

/**
 * 匹配记录fragment
 */
class MatchHistoryFragment : ForegroundFragment<ForegroundPresenter<ForegroundView>>() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_match_history
    }

    override fun initView(view: View?) {
        // The argument must be present. A null result fails the cast to the non-null type and
        // throws.
        val matchUser = arguments?.getSerializable("match_user") as UserListBean.MatchUser
        requireView().findViewById<AppCompatTextView>(R.id.user_name).run {
            text = matchUser.showRemarkName
        }

        requireView().findViewById<FaceImageView>(R.id.face_image_view).run {
            loadImage(matchUser.avatar)
        }

        requireView().findViewById<AppCompatTextView>(R.id.user_sign).run {
            text = matchUser.signOrDefault
        }
        requireView().findViewById<UserAgeSexView>(R.id.user_age_view).run {
            setUser(matchUser, 1)
        }

        // hangup_time is in seconds and is multiplied into milliseconds, for example 1600000000
        // becomes 1600000000000. The 1000L keeps the product a Long, so it does not overflow Int.
        val mDate = Date(matchUser.hangup_time * 1000L)

        requireView().findViewById<AppCompatTextView>(R.id.tv_time).run {
            text = DateUtil.format(mDate.time, "MM/dd HH:mm")
        }
    }

    override fun createPresenter(): ForegroundPresenter<ForegroundView> {
        return ForegroundPresenter()
    }

}
