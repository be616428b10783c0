package vchat.contacts.photowall

import vchat.common.greendao.user.UserBg
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

/**
 * The photo wall editor: nine slots, each holding a saved background or a new pick being
 * uploaded; save sends the uploaded ones as the user's backgrounds.
 */
interface PhotoWallContract {

    interface View : ForegroundView {
        fun refreshItem(item: Item)

        /** The wall was saved (or had nothing to save). */
        fun refreshView()
    }

    abstract class Presenter : ForegroundPresenter<View>() {
        /** Empties the slot. */
        abstract fun resetItem(item: Item)

        /** The slot the next picked photo goes to. */
        abstract fun chooseItem(choose: Item)

        /** Something differs from the saved wall, or is still uploading. */
        abstract fun hasChanges(): Boolean

        abstract fun loadItems()

        /** Puts the picked photo or video into the chosen slot and uploads it. */
        abstract fun setChosenPhoto(userBg: UserBg)

        abstract fun save()
    }

    /**
     * A slot: uploaded is the background it holds on the server, chosen a new pick (a local file)
     * while it uploads; progress runs 0 to 100.
     */
    class Item(val index: Int, var uploaded: UserBg?, var chosen: UserBg?) {
        var uploading: Boolean = false
        var progress: Int = 0

        override fun toString(): String {
            return "Item(index=$index, uploaded=$uploaded, chosen=$chosen, uploading=$uploading, progress=$progress)"
        }
    }
}
