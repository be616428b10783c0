/*
 * Drives a video-matching screen by starting or stopping the local camera preview through the
 * voice engine and fetching the match task, app-enter setting, match config and VIP info for the
 * attached view. Blocking work runs in an Exec's compute() or in a launchExec block. View
 * callbacks happen in onResult or inside withContext(ExecPresenter.mainDispatcher). The start and
 * stop branches of updateVideoState share streamId, so a stop always uses the id from the latest
 * start.
 */
package vchat.contacts.match

import com.kevin.core.http.net.RestClient
import vchat.common.agora.VoiceEngineManager
import vchat.common.entity.response.AppEnterSettingResponse
import vchat.common.entity.response.MatchTask
import vchat.common.manager.VipManager
import vchat.common.mvp.ExecPresenter
import vchat.common.video.VideoMatchManager
import kotlinx.coroutines.withContext

class VideoMatchPresenter : VideoMatchingContract.Presenter() {

    // Id of the media stream created by the voice engine, -1 while none exists
    private var streamId = -1

    /**
     * A true flag starts a preview and keeps its stream id, and a false flag stops the stream with
     * that kept id; keepAlive is written to VideoMatchManager before the work is queued.
     */
    fun updateVideoState(flag: Boolean, option: Boolean, keepAlive: Boolean) {
        VideoMatchManager.getInstance().keepAlive = keepAlive
        execInternal(object : ExecPresenter.Exec<String?>(false) {
            override fun compute(): String? {
                if (flag) {
                    // Kept so that a later call with flag false stops this same stream.
                    streamId = VoiceEngineManager.getInstance().startPreview(true)
                } else {
                    VoiceEngineManager.getInstance().stopPreview(streamId)
                }
                // The return value only marks completion, and onResult does not read it.
                return ""
            }

            override fun onResult(o: String?) {
                // Only a start has a local view to bind, and the view may have detached while
                // compute() ran.
                if (isViewAttached() && flag) {
                    view.onBindLocaleView(VoiceEngineManager.getInstance().createVideoView(storageContext.context))
                }
            }
        })
    }


    fun doAnchorMatchTask() {
        launchExec(false) {
            val bean = RestClient.builder()
                .postUrl("/xchat.paycenter/payCenterApiH5/GetMcnVideoMatchTask")
                .build(MatchTask::class.java)
                .execute()

            // The view is touched only after switching dispatchers, and view?. skips the callback
            // when no view is attached.
            withContext(ExecPresenter.mainDispatcher) {
                view?.onMatchTask(bean)
            }
        }
    }

    fun getAppEnterSetting(enterKey: String) {
        launchExec(false) {
            val response = RestClient.builder()
                .postUrl("/xchat/common/commonApi/GetAppEnterSetting")
                .param("enter_key", enterKey)
                .build(AppEnterSettingResponse::class.java)
                .execute()

            withContext(ExecPresenter.mainDispatcher) {
                view?.onAppEnterSetting(response)
            }
        }
    }


    fun loadMatchConfig() {
        execInternal(object : ExecPresenter.Exec<Boolean?>(false) {
            override fun compute(): Boolean? {
                return VideoMatchManager.getInstance().fetchMatchConfig()
            }

            override fun onResult(o: Boolean?) {
                // The Boolean from fetchMatchConfig is not checked, so the view gets whatever
                // config the manager holds, even after a failed fetch.
                if (isViewAttached())
                    view.onMatchConfig(VideoMatchManager.getInstance().matchConfig)
            }
        })
    }

    fun loadVipInfo(enabled: Boolean) {
        execInternal(object : ExecPresenter.Exec<VipManager.VipInfo?>(false) {
            override fun compute(): VipManager.VipInfo? {
                return VipManager.getInstance().fetchVipInfo()
            }

            override fun onResult(o: VipManager.VipInfo?) {
                if (view != null) {
                    view.onVipInfo(o, enabled)
                    // The manager receives the VIP info, null included, only when a view exists.
                    VideoMatchManager.getInstance().setVipInfo(o);
                }
            }
        })
    }

    /**
     * A true value prepares the voice engine and a false value releases it, and keepAlive follows
     * the same value.
     */
    fun toggleVoiceEngine(enabled: Boolean) {
        VideoMatchManager.getInstance().keepAlive = enabled
        if (enabled)
            VoiceEngineManager.getInstance().prepare()
        else
            VoiceEngineManager.getInstance().release()
    }


}
