/*
 * Redraws an item's row with the upload percentage scaled into the band above 10.
 */
package vchat.contacts.detail

import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.Channel
import vchat.contacts.detail.ContactsDetailEditContract.Item

class UploadProgress(private val done: Int, private val position: Int, private val continuation: Continuation<*>, private val channel: Channel<*>, private val presenter: ContactsDetailEditPresenter, private val callback: () -> Unit, private val resume: Continuation<*>, private val item: Item) {
    suspend fun run() {
        // Upload progress is mapped onto the range after the initial 10
        item.progress = (10 + done * 0.9).toInt()
        presenter.view?.updateItem(position,item)
    }
}
