/*
 * Sets up a club room while holding the presenter's mutex: it builds and stores room data, then
 * binds a video to the view. With a video URL from the club manager, it starts a camera preview
 * and binds a FakeVideoView; otherwise it binds the engine's video view for the master's user id.
 * View calls run on the main dispatcher, and counting starts last in both branches.
 */
package vchat.video.club

import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import vchat.common.agora.VoiceEngineManager
import vchat.common.greendao.user.User
import vchat.common.live.NightClubManager
import vchat.common.manager.UserManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.StorageContext
import vchat.video.date.FakeVideoView

internal suspend fun VideoClubPresenter.start(scope: CoroutineScope, storageContext: StorageContext) = mutex.withLock {
    // roomData is set before any view work, so it holds this run's data even when the view is
    // null.
    val data = createRoomData().also { roomData = it }
    LogUtil.trace("jdoe", "${data.master.userId}")
    val videoUrl = NightClubManager.getInstance().videoUrl
    val duration = NightClubManager.getInstance().videoDuration
    if (videoUrl != null) {
        // The local copy lets the non-null smart cast hold inside the main-dispatcher block.
        val view = view
        if (view != null) {
            previewUid = VoiceEngineManager.getInstance()
                .startPreview(UserManager.getInstance().user.isMcnUser)
            withContext(ExecPresenter.mainDispatcher) {
                // Releases a fake video left by an earlier start before a new one replaces it.
                fakeVideoView?.release()
                val videoView = FakeVideoView(context, videoUrl, duration, {
                    // Reads the presenter's current view, not the one captured above
                    this@start.view?.showMaster(data.master)
                    countJob?.cancel()
                    leaveAndStopPreview()
                })
                fakeVideoView = videoView
                view.onBindMaster(videoView)
                view.setPriceStage(data.priceStage)
                // This path adds the owner user whether or not the local user is the master.
                onUserIn(User.createOwner(), null)
            }
        }
    } else {
        val view = view
        if (view != null) {
            withContext(ExecPresenter.mainDispatcher) {
                view.onBindMaster(VoiceEngineManager.getInstance().createVideoView(data.master.userId))
                view.setPriceStage(data.priceStage)
                view.setIsMasterUser(data.isMasterUser)

                // A master gets the manager's joined user, if any, and sees coins, while a guest
                // gets the owner user instead.
                if (data.isMasterUser) {
                    NightClubManager.getInstance().joinedUser?.let {
                        onUserIn(it, null)
                    }
                    view.showCoins(data.coins)
                } else {
                    onUserIn(User.createOwner(), null)
                }
            }
        }
    }
    // Runs even when the view is null, so counting starts with no UI bound.
    startCount()
}
