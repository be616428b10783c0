package vchat.contacts.detail

import kotlinx.coroutines.Deferred
import vchat.common.greendao.user.User
import vchat.common.greendao.user.UserBg
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

/**
 * Editing the logged-in user's profile page: the owner's info and up to 8 photo-wall slots,
 * each picked, uploaded and saved on its own.
 */
interface ContactsDetailEditContract {

    interface View : ForegroundView {
        fun showOwnerInfo(user: User)

        fun setAddButtonEnabled(enabled: Boolean)

        /** Slot i now shows pair.second (null: the slot is empty). */
        fun showSlotUpdate(i: Int, pair: Pair<Boolean, Item?>)

        fun updateAddButton()

        fun showItemUploadStart(position: Int)

        fun showItemThumbnailUploaded(position: Int, coverUrl: String?)

        fun showItemUploadProgress(position: Int, percent: Int)

        /** The slot's file is up; md5 is its checksum as the store answered it. */
        fun showItemUploadResult(position: Int, md5: String)

        fun showItemUploadError(position: Int, e: Exception)
    }

    abstract class Presenter : ForegroundPresenter<View>() {
        /** No slot is still uploading. */
        abstract fun allUploaded(): Boolean

        abstract fun loadOwnerInfo()

        /** The slot the next chosen background goes to; null adds a new one. */
        abstract fun setChosenItem(choose: Item?)

        abstract fun removeItem(item: Item)

        abstract fun chooseBackground(userBg: UserBg)
    }

    /**
     * One photo-wall slot. userBg is what it shows (a local file while a new pick uploads);
     * remoteBg is what the server keeps for it, null until a new pick is uploaded. job is the
     * pick's upload and save, answering the uploaded file's address.
     */
    class Item(val userBg: UserBg?, var remoteBg: UserBg?) {
        /**
         * An item with no job never counts as uploading.
         */
        var job: Deferred<String?>? = null

        /** A new pick whose file is not up yet. */
        val isUploading: Boolean
            get() = job?.isActive == true && remoteBg == null
    }
}
