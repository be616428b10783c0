/*
 * Tells the view a guest joined, with that guest's remote-video ban state, on the caller's thread.
 */
package vchat.video.club

import vchat.common.agora.VoiceEngineManager
import vchat.common.greendao.user.UserBase

internal fun VideoClubPresenter.notifyGuestInLambda(data: VideoClubPresenter.Data, guest: UserBase, isMaster: Boolean) {
    view?.showGuestIn(data.isMasterUser, guest, VoiceEngineManager.getInstance().isBanRemoteVideo(guest.userId), isMaster)
}
