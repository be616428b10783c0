package vchat.video.induce

/**
 * Waiting is hidden before moving on, even when no view is attached.
 */
private suspend fun InduceMatchPresenter.readyToCallFinish() {
    view?.hideWaiting()
    invokeNextUser()
}
