package vchat.video.induce

/**
 * Null result means no view was attached to receive the progress.
 */
private suspend fun InduceMatchPresenter.readyToCallSetProgress(progress: Float): Unit? {
    return view?.updateProgress(progress)
}
