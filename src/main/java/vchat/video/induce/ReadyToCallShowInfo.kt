package vchat.video.induce

/**
 * Null result means no view was attached to show the info.
 */
private suspend fun InduceMatchPresenter.readyToCallShowInfo(): Unit? {
    return view?.showMatchInfo(currentMatchOf())
}
