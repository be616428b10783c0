/*
 * Shows the waiting dialog for currentMatchOf(), returning null without a view.
 */
package vchat.video.induce

internal suspend fun InduceMatchPresenter.readyToCallShowMatch(): Unit? {
    return view?.showWaitingDialog(currentMatchOf())
}
