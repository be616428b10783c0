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
    val identity = self.getInfo().userBase.identity
    val nation = self.getInfo().userBase.nation
    val videoChargeNum = self.getInfo().userBase.videoChargeNum
    // The reads above must stay before this replacement, which discards the old values.
    self.getInfo().userBase = VideoMatchUser.fromUserBase(userBase)
    self.getInfo().userBase.identity = identity
    self.getInfo().userBase.nation = nation
    self.getInfo().userBase.videoChargeNum = videoChargeNum
    ExecPresenter.run {
        self.getView()?.let {
            withContext(mainDispatcher) {
                // The view gets the fetched user, not the match user carrying the kept fields.
                it.showRemoteUser(userBase)
            }
        }
    }
}
