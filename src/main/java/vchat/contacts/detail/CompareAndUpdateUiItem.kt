/*
 * Redraws the view row at position from the pair's second element, which must be a non-null Item.
 */
package vchat.contacts.detail

import vchat.contacts.detail.ContactsDetailEditContract.Item

class CompareAndUpdateUiItem(private val presenter: ContactsDetailEditPresenter, private val position: Int, private val pair: Pair<*, *>?) {
    suspend fun run() {
        presenter.view?.updateItem(position, pair!!.second as Item)
    }
}
