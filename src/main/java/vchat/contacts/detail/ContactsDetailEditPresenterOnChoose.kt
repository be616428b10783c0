/*
 * Puts an item for the chosen background where the chosen item was, or at the front, and uploads
 * it. The UI refreshes at once, then any job on the old item is cancelled and awaited before the
 * upload job starts. If the upload fails, the old item goes back at the same index. Each change to
 * items here is made under a lock on that list.
 */
package vchat.contacts.detail

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancelAndJoin
import vchat.common.greendao.user.UserBg
import vchat.contacts.detail.ContactsDetailEditContract.Item

class ContactsDetailEditPresenterOnChoose(private val presenter: ContactsDetailEditPresenter, private val bg: UserBg, private val item: Item?) {
    suspend fun run() {
        val newItem = Item(null, bg)
        // Stays 0 when item is null or is no longer in the list, so the new entry goes first.
        var index = 0
        if (item != null) {
            synchronized(presenter.items) {
                val i = presenter.items.indexOf(item)
                if (i >= 0) {
                    presenter.items.removeAt(i)
                    index = i
                }
            }
        }
        synchronized(presenter.items) {
            presenter.items.add(index, newItem)
        }
        newItem.apply {
            progress = 1
            uploading = true
            data = bg
        }

        presenter.compareAndUpdateUi()

        // Stop the replaced item's running job before starting the new upload
        item?.job?.cancelAndJoin()

        newItem.job = presenter.execWithDefaults(false) {
            try {
                presenter.upload(newItem)
                presenter.callUpdateRemoteUserInfo()
            } catch (e: CancellationException) {
                // A replaced job leaves the list to its successor.
                throw e
            } catch (e: Exception) {
                // Restore the previous item in place of the failed one
                synchronized(presenter.items) {
                    presenter.items.remove(newItem)
                    if (item != null) {
                        presenter.items.add(index, item)
                    }
                }
                throw e
            } finally {
                presenter.compareAndUpdateUi()
            }
        }
    }
}
