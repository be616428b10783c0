/*
 * Enables adding only while the presenter holds fewer than eight items.
 */
package vchat.contacts.detail

class CompareAndUpdateUiAddEnabled(private val presenter: ContactsDetailEditPresenter) {
    suspend fun run() {
        presenter.view?.setAddEnabled(presenter.items.size < 8)
    }
}
