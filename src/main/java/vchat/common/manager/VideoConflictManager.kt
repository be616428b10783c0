/*
 * Decides whether a new video activity may start by reading, fresh from their singletons on each
 * check, the state of calls, voice rooms, video matching, night club rooms and live show chat.
 * hasConflict and hasCallOutConflict OR these flags together; only hasConflict also checks the
 * charge flag and the suppressed switch. ensureNoConflict turns a conflict into a
 * VideoConflictException with a localized message.
 */
package vchat.common.manager

import com.kevin.core.app.KlCore
import com.kevin.core.utils.LogUtil
import vchat.common.R
import vchat.common.call.CallManager
import vchat.common.live.LiveShowManager
import vchat.common.live.NightClubManager
import vchat.common.provider.IVideoServiceProvider
import vchat.common.provider.ProviderFactory
import vchat.common.video.VideoMatchManager
import vchat.common.voice.manager.RoomManager

class VideoConflictManager {

  companion object {
    /**
     * Created on first access under a lock, so concurrent first callers share one instance.
     */
    val instance: VideoConflictManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { VideoConflictManager() }
  }

  // When set, hasConflict() always reports a conflict.
  var suppressed = false

  /**
   * The checks run in a fixed order so the most specific message wins: someone who is in a voice
   * room and also matching gets the voice room text. This throws instead of returning, so callers
   * must catch VideoConflictException.
   */
  fun ensureNoConflict() {
    if (RoomManager.getInstance().isJoined) {
      throw VideoConflictException(KlCore.getContext().getString(R.string.you_are_in_voice_room))
    }
    if (VideoMatchManager.getInstance().isMatching) {
      throw VideoConflictException(
        KlCore.getContext().getString(R.string.you_are_alread_in_video_matching))
    }
    // Reached only when not joined and not matching, so this generic message covers the remaining
    // states, such as an active call or live show chat.
    if (hasConflict()) {
      throw VideoConflictException(KlCore.getContext().getString(R.string.please_try_again_later))
    }
  }

  fun hasCallOutConflict(): Boolean {
    LogUtil.log("alex_call", "callOut conflict check:${isCallActive()} ${RoomManager.getInstance()
      .isJoined} ${VideoMatchManager.getInstance()
      .isMatching}${VideoMatchManager.getInstance()
      .isMatchEnabled} ${NightClubManager.getInstance().isInAnyRoomState()} ${LiveShowManager
      .getInstance().isInChat()}")
    return isCallActive()
            || CallManager.getInstance().isBusy
            || RoomManager.getInstance().isJoined
            || VideoMatchManager.getInstance().isMatching
            || VideoMatchManager.getInstance().isInVideoCall
            || VideoMatchManager.getInstance().isMatchEnabled
            || NightClubManager.getInstance().isInAnyRoomState()
            || LiveShowManager.getInstance().isInChat()
  }

  /**
   * Runs the same test as hasCallOutConflict plus the charge flag and suppressed, so any state
   * that blocks a call out also blocks here.
   */
  fun hasConflict(): Boolean {
    LogUtil.log("alex_call", "conflict check:${isCallActive()} ${RoomManager.getInstance()
      .isJoined} ${VideoMatchManager.getInstance()
      .isMatching} ${VideoMatchManager.getInstance()
      .isMatchEnabled} ${VideoMatchManager.getInstance()
      .isNeedsCharge} ${NightClubManager.getInstance().isInAnyRoomState()} ${LiveShowManager
      .getInstance().isInChat()} ${suppressed}")
    return isCallActive()
            || CallManager.getInstance().isBusy
            || RoomManager.getInstance().isJoined
            || VideoMatchManager.getInstance().isMatching
            || VideoMatchManager.getInstance().isInVideoCall
            || VideoMatchManager.getInstance().isMatchEnabled
            || VideoMatchManager.getInstance().isNeedsCharge
            || NightClubManager.getInstance().isInAnyRoomState()
            || LiveShowManager.getInstance().isInChat() || suppressed
  }

  fun isCallActive(): Boolean {
    val provider: IVideoServiceProvider = ProviderFactory.getInstance().getVideoServiceProvider()
    return provider.callStatus
  }

}
