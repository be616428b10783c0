/*
 * Sets the item's progress to exactly 10, the floor that UploadProgress builds on, and redraws its
 * row.
 */
package vchat.contacts.detail

import kotlin.coroutines.Continuation
import vchat.contacts.detail.ContactsDetailEditContract.Item

class UploadStatusTen(private val position: Int, private val presenter: ContactsDetailEditPresenter, private val callback: () -> Unit, private val continuation: Continuation<*>, private val item: Item) {
    suspend fun run() {
        item.progress = 10
        presenter.view?.updateItem(position,item)
    }
}
