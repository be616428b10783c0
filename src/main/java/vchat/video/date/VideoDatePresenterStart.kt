/*
 * Starts a video date by beginning the voice engine preview, loading the match video into the
 * view, and then picking one of three paths. The path depends on the match manager's voice status
 * and on the date info. After whichever path runs, it hands off to finishStart. Every view call
 * runs inside ExecPresenter.run with withContext(mainDispatcher), and each is skipped when
 * getView() returns null.
 */
package vchat.video.date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import vchat.common.agora.VoiceEngineManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.StorageContext
import vchat.common.video.VideoMatchManager

internal suspend fun startVideoDate(
    self: VideoDatePresenter,
    scope: CoroutineScope,
    storage: StorageContext
) {
    VoiceEngineManager.getInstance().startPreview(
        VideoMatchManager.getInstance().keepAlive
    )
    ExecPresenter.run {
        self.getView()?.let {
            withContext(mainDispatcher) {
                loadMatchVideo(it, self, storage)
            }
        }
    }
    // A non-null status from the manager is shown as it is, and no engine is started on this path.
    val status = VideoMatchManager.getInstance().voiceStatus
    if (status != null) {
        ExecPresenter.run {
            self.getView()?.let {
                withContext(mainDispatcher) {
                    it.updateVoiceStatus(status)
                }
            }
        }
    } else if (self.info.videoUrl.isNullOrEmpty() || self.info.playSecond <= 0) {
        // Reached only when there is no playable video, meaning the URL is null or empty or
        // playSecond is zero or below. Scene 0 or an accepted date starts the engine now; any
        // other case shows the coin stage and begins waiting.
        if (self.info.scene == 0 || self.accepted) {
            val realStatus =
                VideoMatchManager.getInstance().startVoiceEngine(
                    self.info.userBase.userId,
                    self.info.channelId,
                    self.info.token
                )
            // The presenter is added as an engine room listener only on this path, not on the
            // video URL path below.
            realStatus.engineRoom.addListener(self)
            ExecPresenter.run {
                self.getView()?.let {
                    withContext(mainDispatcher) {
                        it.onBindRemoveView(
                            VoiceEngineManager.getInstance()
                                .createVideoView(self.info.userBase.userId)
                        )
                        it.updateVoiceStatus(realStatus)
                        it.showMatchUser(self.info.userBase)
                        // Runs after the remote view is bound and the user is shown, still on the
                        // main dispatcher.
                        self.onVideoStart()
                    }
                }
            }
        } else {
            ExecPresenter.run {
                self.getView()?.let {
                    withContext(mainDispatcher) {
                        it.setDateStage(self.info.giveCoin)
                        self.onWaitingStart()
                    }
                }
            }
        }
    } else {
        // With a video URL and a positive playSecond, the engine starts regardless of scene or
        // acceptance, and only the status reaches the view.
        val realStatus = VideoMatchManager.getInstance().startVoiceEngine(
            self.info.userBase.userId,
            self.info.channelId,
            self.info.token
        )
        ExecPresenter.run {
            self.getView()?.let {
                withContext(mainDispatcher) {
                    it.updateVoiceStatus(realStatus)
                }
            }
        }
    }
    // Reached after all three paths, so finishStart always follows the branch.
    ExecPresenter.run {
        withContext(mainDispatcher) {
            finishStart(scope, self, storage)
        }
    }
}
