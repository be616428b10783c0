package vchat.video.induce

/**
 * Null result means no view was attached for the card.
 */
private suspend fun InduceMatchPresenter.readyToCallShowMatchCard(): Unit? {
    return view?.showMatchCard(currentMatchOf())
}
