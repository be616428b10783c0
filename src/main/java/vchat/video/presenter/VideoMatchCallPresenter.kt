/*
 * Drives the video-match screen by running match-manager, voice-engine, REST and VIP calls off the
 * view, and reports each result to the view. Loading history chains the calls: loadMatchRecord
 * shows the users and then calls loadVipInfo. loadVipInfo stores the VIP info in VideoMatchManager
 * and then calls loadMatchConfig, which fetches and shows the config. The presenter keeps two
 * pieces of state, the preview stream id from the voice engine and the repeating timer job, and
 * onDestroy cancels the timer.
 */
package vchat.video.presenter

import com.kevin.core.http.net.RestClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import vchat.common.agora.VoiceEngineManager
import vchat.common.entity.UserListBean
import vchat.common.manager.VipManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.LocaleException
import vchat.common.video.VideoMatchManager
import vchat.video.contract.VideoMatchContract

/**
 * 视频匹配交互
 */
class VideoMatchCallPresenter : VideoMatchContract.Presenter() {

    /**
     * Holds the running timer coroutine so that a new start or a stop can cancel it; it is null
     * until startTimer first runs.
     */
    private var timerJob: Job? = null
    /**
     * Stays -1 until setVoiceEnabled(true) stores the id returned by startPreview; disabling
     * passes this value back, so disabling before any enable hands -1 to stopPreview.
     */
    private var streamId = -1


    override fun checkMatchState() {//取消匹配
        execInternal(object : ExecPresenter.Exec<Boolean?>(false) {
            override fun compute(): Boolean? {
                return VideoMatchManager.getInstance().cancelMatch()
            }

            override fun onResult(result: Boolean?) {
                if (isViewAttached) {
                    view.showLoading()
                }
            }
        })
    }

    override fun setVoiceEnabled(enabled: Boolean, bindView: Boolean) {
        execInternal(object : ExecPresenter.Exec<String?>(false) {
            override fun compute(): String? {
                if (enabled) {
                    // The returned id replaces any earlier one, so after two enables only the
                    // latest stream id is kept for stopPreview.
                    streamId = VoiceEngineManager.getInstance().startPreview(VideoMatchManager.getInstance().keepAlive)
                } else {
                    VoiceEngineManager.getInstance().stopPreview(streamId)
                }
                return ""
            }

            override fun onResult(result: String?) {
                // The preview view is created and bound only when enabling with bindView set;
                // disabling, or a bindView of false, leaves the view unchanged.
                if (isViewAttached && enabled && bindView) {
                    view.onBindLocaleView(VoiceEngineManager.getInstance().createVideoView(storageContext.context))
                }
            }
        })
    }

    override fun loadMatchConfig() {
        execInternal(object : ExecPresenter.Exec<Boolean?>(false) {
            override fun compute(): Boolean? {
                val manager = VideoMatchManager.getInstance()
                return manager.fetchMatchConfig()
            }

            override fun onResult(result: Boolean?) {
                if (isViewAttached) {
                    // The config is read back from the manager rather than taken from the compute
                    // result, so the view gets whatever config the manager holds even when the
                    // fetch returns false.
                    view.showMatchConfig(VideoMatchManager.getInstance().getMatchConfig())
                }
            }
        })
    }

    override fun loadMatchRecord() {//获取匹配记录
        execInternal(object : ExecPresenter.Exec<UserListBean>() {
            override fun compute(): UserListBean {
                val client = RestClient.builder()
                        .url("/xchat/user/userApi/GetVideoMatchRecord")
                        .build(UserListBean::class.java)
                        .request()
                return client as UserListBean
            }

            // A failed record request shows the empty view and skips the VIP and config loads that
            // onResult would start.
            override fun reportError(e: LocaleException) {
                super.reportError(e)
                if (isViewAttached) {
                    view.showEmptyView()
                }
            }

            override fun onResult(result: UserListBean) {
                if (isViewAttached) {
                    view.showMatchUsers(result.list)
                    loadVipInfo()
                }
            }
        })
    }


    override fun loadVipInfo() {
        execInternal(object : ExecPresenter.Exec<VipManager.VipInfo?>(false) {
            override fun compute(): VipManager.VipInfo? {
                return VipManager.getInstance().fetchVipInfo()
            }

            override fun onResult(result: VipManager.VipInfo?) {
                if (view != null) {
                    view.showVipInfo(result)
                    VideoMatchManager.getInstance().setVipInfo(result)
                    // loadMatchConfig runs after setVipInfo, so the config fetch sees the VIP info
                    // just stored.
                    loadMatchConfig()
                }
            }
        })
    }

    override fun consumeMatchTicket(matchType: Int) {//开始匹配
        doExecWithStack(object : ExecPresenter.Exec<Boolean?>() {
            override fun compute(): Boolean? {
                return VideoMatchManager.getInstance().startMatch(matchType)
            }

            override fun reportError(e: LocaleException) {
                // Unlike other errors, this code skips both the base error report and onError.
                if (e.code == 6024) {//正在匹配中，直接开启匹配界面
                    view?.startMatching()
                    return
                }
                super.reportError(e)
                view?.onError()
            }

            override fun onResult(result: Boolean?) {
                if (isViewAttached) {
                    view.onSuccess()
                }
            }
        })
    }

    override fun startTimer() {//开启定时器
        // Cancelling first keeps only one loop running when startTimer is called again.
        timerJob?.cancel()
        timerJob = launchExec(false) { _ ->
            delay(3000)
            while (true) {
                withContext(ExecPresenter.mainDispatcher) {
                    view?.hideLoading()
                }
                delay(3000)
            }
        }
    }

    override fun stopTimer() {
        timerJob?.cancel()
    }


    override fun onDestroy() {
        super.onDestroy()
        stopTimer()
    }
}
