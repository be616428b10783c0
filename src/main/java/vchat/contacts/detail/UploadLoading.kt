/*
 * Marks the item as uploading with progress 1, below the 10 that UploadStatusTen sets, then
 * redraws its row.
 */
package vchat.contacts.detail

import kotlin.coroutines.Continuation
import vchat.contacts.detail.ContactsDetailEditContract.Item

class UploadLoading(private val position: Int, private val presenter: ContactsDetailEditPresenter, private val callback: () -> Unit, private val continuation: Continuation<*>, private val item: Item) {
    suspend fun run() {
        item.uploading = true
        item.progress = 1
        presenter.view?.updateItem(position,item)
    }
}
