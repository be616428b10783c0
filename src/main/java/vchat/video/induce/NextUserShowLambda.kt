package vchat.video.induce

import com.blankj.utilcode.util.ScreenUtils
import vchat.common.entity.InduceMatch

/**
 * The lambda for showing the next user.
 *
 * @param match the match user
 * @param presenter the parent presenter
 */
internal class NextUserShowLambda(private val match: InduceMatch, private val presenter: InduceMatchPresenter) {

    /**
     * Invoke the lambda for showing the next user.
     */
    operator fun invoke() {
        // The view is offset by a full screen width before the match is prepared and shown, so it
        // slides in from off screen.
        presenter.view?.updateProgressBar(ScreenUtils.getScreenWidth().toLong())
        presenter.view?.showRunningMode(match)
        presenter.view?.showVideoPlaying(match)
        presenter.view?.attachLocalPreview()
    }
}
