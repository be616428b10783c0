/*
 * Shows the call result dialog for currentMatchOf(), returning null without a view.
 */
package vchat.video.induce

internal suspend fun InduceMatchPresenter.readyToCallShowMatchCard(): Unit? {
    return view?.showCallResultDialog(currentMatchOf())
}
