/*
 * Defines the contract between the video-matching screen and its presenter: View lists the
 * callbacks that deliver fetched data and the local camera view, and Presenter ties
 * ForegroundPresenter to that View type.
 */
package vchat.contacts.match

import vchat.common.entity.matchvideo.MatchConfig
import vchat.common.entity.response.AppEnterSettingResponse
import vchat.common.entity.response.MatchTask
import vchat.common.manager.VipManager
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

interface VideoMatchingContract {


    interface View : ForegroundView {

        fun onMatchTask(bean: MatchTask?)

        fun onAppEnterSetting(response: AppEnterSettingResponse?)

        fun onVipInfo(info: VipManager.VipInfo?, enabled: Boolean)

        fun onMatchConfig(matchConfig: MatchConfig?)

        fun onBindLocaleView(localView: android.view.View?)
    }

    abstract class Presenter : ForegroundPresenter<View>()
}
