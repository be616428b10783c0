/*
 * Hides the partner result dialog, then calls nextUser to advance.
 */
package vchat.video.induce

internal suspend fun InduceMatchPresenter.readyToCallFinish() {
    view?.dismissPartnerResultDialog()
    nextUser()
}
