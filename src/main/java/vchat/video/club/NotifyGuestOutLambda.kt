/*
 * Tells the view a guest left, switching to the main dispatcher first, unlike the guest-in notice.
 */
package vchat.video.club

import kotlinx.coroutines.withContext
import vchat.common.greendao.user.UserBase
import vchat.common.mvp.ExecPresenter

internal suspend fun VideoClubPresenter.notifyGuestOutLambda(data: VideoClubPresenter.Data, guest: UserBase) {
    withContext(ExecPresenter.mainDispatcher) {
        view?.onGuestOut(data.isMasterUser, guest)
    }
}
