package vchat.video.induce

/**
 * Waiting is shown first; the result reflects only the showActions call.
 */
private suspend fun InduceMatchPresenter.readyToCallShowActions(): Unit? {
    view?.showWaiting()
    return view?.showActions()
}
