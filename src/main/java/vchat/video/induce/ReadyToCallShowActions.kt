/*
 * Hides the result dialog and releases the video, returning null without a view.
 */
package vchat.video.induce

internal suspend fun InduceMatchPresenter.readyToCallShowActions(): Unit? {
    view?.dismissResultDialog()
    return view?.releaseVideo()
}
