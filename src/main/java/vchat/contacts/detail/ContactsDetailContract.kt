package vchat.contacts.detail

import com.innotech.deercommon.bean.base.BaseResponse
import com.kevin.core.http.net.RestClient
import com.kevin.core.utils.LogUtil
import vchat.common.entity.ChatTag
import vchat.common.entity.LiveRoomInfo
import vchat.common.entity.ReceiveGift
import vchat.common.greendao.user.User
import vchat.common.manager.CountryManager
import vchat.common.manager.UploadManager
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.common.widget.CommonToast

/**
 * Another user's profile card: who they are, their voice intro, the gifts they received and
 * whether they are live, with the follow, block, remove and report actions.
 */
interface ContactsDetailContract {

    interface View : ForegroundView {
        /**
         * May be called more than once; each call redraws the card from item.
         */
        fun showUser(item: Item)

        /** The user could not be loaded and nothing is shown yet. */
        fun showUserLoadFailed()

        fun showGifts(gifts: List<ReceiveGift>)

        /** The user's live room; a room id of 0 means not live. */
        fun showLive(info: LiveRoomInfo)
    }

    abstract class Presenter : ForegroundPresenter<View>() {
        /** Asks the user's app to upload its log, and uploads this app's own. */
        abstract fun uploadLog(uid: Long)

        abstract fun loadGiftStats()

        /** By user id, or by IM id when the user id is null. */
        abstract fun loadUser(userId: Long?, ryId: String?)

        abstract fun getLive(creatorId: Long)

        abstract fun toggleFollow()

        abstract fun removeContact()

        abstract fun toggleBlock()

        abstract fun reportUser()

        /** Reports a user to the moderators; type says what kind of report it is. */
        protected fun report(userId: Long, reason: String, type: Int) {
            // The request runs in compute; onResult shows the toast without reading the response
            // body.
            execInternal(object : Exec<BaseResponse>() {
                override fun compute(): BaseResponse {
                    return RestClient.builder().apply {
                        url("/xchat/user/userApi/ReportUser")
                        // target_id is the reported user's id.
                        params("target_id", userId)
                        params("reason", reason)
                        params("type", type)
                    }.build(BaseResponse::class.java).execute()
                }

                override fun onResult(result: BaseResponse) {
                    CommonToast.show("Reported")
                }
            })
        }

        /** Uploads this app's log for the developers; the address is only logged. */
        inner class UploadLogExec : Exec<String>() {
            override fun compute(): String {
                return UploadManager.uploadDefaultLog()
            }

            override fun onResult(result: String) {
                // result is the address of the uploaded log; it is only written out under the
                // "tester" tag.
                LogUtil.log("tester", result)
            }
        }
    }

    /** What the card shows: the user, their voice intro (if any) and their country (if known). */
    class Item(val user: User, val tagVoice: TagVoice?, val country: CountryManager.Country?)

    /** A voice intro: the chat tag it is about, its address and its length in seconds. */
    class TagVoice(val tag: ChatTag, val sound: String, val duration: Int)
}
