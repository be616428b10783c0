/*
 * Shows the result dialog for currentMatchOf(), returning null when no view is attached.
 */
package vchat.video.induce

internal suspend fun InduceMatchPresenter.readyToCallShowInfo(): Unit? {
    return view?.showResultDialog(currentMatchOf())
}
