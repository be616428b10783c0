/*
 * Refreshes the matched user by fetching the user base for uid. It rebuilds info.userBase from
 * that result and restores the identity, nation and videoChargeNum taken from the old value. Then
 * it shows the fetched user in the view on the main dispatcher.
 */
package vchat.video.date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import vchat.common.entity.VideoMatchUser
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.StorageContext
import vchat.common.provider.ProviderFactory

internal suspend fun updateVideoDateUser(
    self: VideoDatePresenter,
    uid: Long,
    scope: CoroutineScope,
    storage: StorageContext
) {
    val userBase =
        ProviderFactory.getInstance().userProvider.getOrFetchUserBase(uid, true)
    // Carry the match-specific fields over to the refreshed user.
    val identity = self.info.userBase.identity
    val nation = self.info.userBase.nation
    val videoChargeNum = self.info.userBase.videoChargeNum
    // The three fields must be read before this line, because it replaces the whole object.
    self.info.userBase = VideoMatchUser.fromUserBase(userBase)
    self.info.userBase.identity = identity
    self.info.userBase.nation = nation
    self.info.userBase.videoChargeNum = videoChargeNum
    ExecPresenter.run {
        self.getView()?.let {
            withContext(mainDispatcher) {
                // The view receives the fetched userBase itself, not the rebuilt VideoMatchUser.
                it.showRemoteUser(userBase)
            }
        }
    }
}
