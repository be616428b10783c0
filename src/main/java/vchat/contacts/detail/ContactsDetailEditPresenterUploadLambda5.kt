/*
 * Returns one edit item to its not-uploading state: it clears the flag, zeroes progress, drops the
 * pending upload and has the presenter's view redraw that position.
 */
package vchat.contacts.detail

import kotlin.coroutines.Continuation

internal class ContactsDetailEditPresenterUploadLambda5(
    private val position: Int,
    private val presenter: ContactsDetailEditPresenter,
    private val callback: () -> Unit,
    private val continuation: Continuation<*>?,
    private val item: ContactsDetailEditContract.Item
) {
    fun run() {
        item.setUploading(false)
        item.setProgress(0)
        item.setPendingUpload(null)
        presenter.view?.updateItem(position, item)
    }
}
