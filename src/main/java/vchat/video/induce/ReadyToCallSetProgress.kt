/*
 * Forwards the waiting progress to the view, returning null when no view is attached.
 */
package vchat.video.induce

internal suspend fun InduceMatchPresenter.readyToCallSetProgress(progress: Float): Unit? {
    return view?.updateWaitingProgress(progress)
}
