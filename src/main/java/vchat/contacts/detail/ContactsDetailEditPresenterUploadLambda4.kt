/*
 * Finishes an upload for one edit item: it stores the background to use, clears the uploading
 * flag, sets progress to 100 and asks the presenter's view, if any, to redraw that position.
 */
package vchat.contacts.detail

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import vchat.common.greendao.user.UserBg

internal class ContactsDetailEditPresenterUploadLambda4(
    private val position: Int,
    private val urlRef: Ref.ObjectRef<String?>,
    private val localPath: String,
    private val presenter: ContactsDetailEditPresenter,
    private val callback: () -> Unit,
    private val continuation: Continuation<*>?,
    private val item: ContactsDetailEditContract.Item
) {
    fun run() {
        val url =
            urlRef.element
        // With an uploaded URL in urlRef the first argument is 1; with none it is 0 and localPath
        // fills both path fields.
        item.setUserBg(if(url != null) UserBg(
            1,
            url,
            localPath
        ) else
        UserBg(
            0,
            localPath,
            localPath
        ))
        item.setUploading(false)
        item.setProgress(100)
        presenter.view?.updateItem(position, item)
    }
}
