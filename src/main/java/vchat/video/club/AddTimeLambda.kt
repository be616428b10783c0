/*
 * Runs addTimeSync and handles only server error 6024, by showing a failure toast and opening the
 * recharge H5 page on the main dispatcher; every other failure is rethrown to the caller.
 */
package vchat.video.club

import com.kevin.core.http.net.exception.RestException
import kotlinx.coroutines.withContext
import vchat.common.manager.LocalH5Provider
import vchat.common.mvp.ExecPresenter
import vchat.common.widget.ToastUtils
import vchat.video.R

internal suspend fun VideoClubPresenter.addTimeLambda(data: VideoClubPresenter.Data) {
    runCatching {
        addTimeSync(data, true)
    }.onFailure {
        // Anything that is not a RestException is rethrown, so only server error codes are handled
        // here.
        if (it !is RestException) throw it
        when (it.code) {
            // Error 6024: show the failure toast and open the H5 page
            6024 -> {
                ToastUtils.show(R.string.video_club_add_time_fail)
                withContext(ExecPresenter.mainDispatcher) {
                    LocalH5Provider.getInstance().openRecharge(context2, "", "?from=38")
                }
            }
            else -> throw it
        }
    }
}
