/*
 * Drives a contact detail screen. It loads a user by user id or ry id through a provider resolved
 * by route, builds an Item holding the user, their country and their first chat-tag voice clip,
 * and hands it to the view. The loaded user is kept in currentUser, which the follow, block,
 * remove, report and gift-stat actions read, so a load must succeed before those actions act on
 * anyone. EventBus registration lasts from attachView to detachView; in that window, change events
 * for the shown user rebuild the item. Work runs through execInternal or launchExec, and results
 * return to the view.
 */
package vchat.contacts.detail

import com.alibaba.android.arouter.launcher.ARouter
import com.kevin.core.http.net.RestClient
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vchat.common.entity.LiveRoomInfo
import vchat.common.entity.ReceiveGift
import vchat.common.entity.response.ReceiveGiftsResponse
import vchat.common.event.InviteUserChangeEvent
import vchat.common.event.UserChangeEvent
import vchat.common.greendao.user.User
import vchat.common.manager.CmdMessageManager
import vchat.common.manager.CountryManager
import vchat.common.manager.CountryManager.Country
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.LocaleException
import vchat.common.provider.ProviderFactory
import vchat.common.util.TagUtils
import vchat.contacts.detail.ContactsDetailContract.Item
import vchat.contacts.detail.ContactsDetailContract.TagVoice
import vchat.contacts.model.UserInternalProvider

class ContactsDetailPresenter : ContactsDetailContract.Presenter() {
    /**
     * Resolved once by route path; the cast throws if navigation returns null or another type.
     */
    private val userProvider: UserInternalProvider =
        ARouter.getInstance().build("/contacts/model/interface").navigation() as UserInternalProvider
    /**
     * Written inside compute of loadUser and loadContactItem and null until one succeeds; follow,
     * block, remove and report return early while it is null.
     */
    private var currentUser: User? = null

    override fun uploadLog(uid: Long) {
        CmdMessageManager.instance.requestUploadLog(uid)
        execInternal(UploadLogExec())
    }

    override fun attachView(mView: ContactsDetailContract.View) {
        super.attachView(mView)
        // Must pair with the unregister in detachView; the onEvent handlers below fire only
        // between the two calls.
        EventBus.getDefault().register(this)
    }

    override fun loadGiftStats() {
        execInternal(object : Exec<List<ReceiveGift>>(false) {
            override fun reportError(error: LocaleException) {
                super.reportError(error)
            }
            override fun compute(): List<ReceiveGift> {
                // A response without gift_stat becomes an empty list, so showGifts always receives
                // a list.
                return RestClient.builder().apply {
                    params("slave_id", currentUser?.userId)
                    url("/xchat.paycenter/payCenterApi/GetUserGiftStat")
                }.build(ReceiveGiftsResponse::class.java).execute().gift_stat ?: emptyList()
            }

            override fun onResult(e: List<ReceiveGift>) {
                if (isViewAttached()) {
                    view.showGifts(e)
                }
            }
        })
    }


    override fun detachView() {
        super.detachView()
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UserChangeEvent) {
        // Reloads only when the changed ids include the shown user; the held User object is reused
        // rather than fetched again.
        if (currentUser != null && event.userIds.contains(currentUser!!.userId)) {
            loadContactItem(currentUser!!)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: InviteUserChangeEvent) {
        if (currentUser != null && event.userIds.contains(currentUser!!.userId)) {
            loadContactItem(currentUser!!)
        }
    }


    override fun loadUser(userId: Long?, ryId: String?) {
        execInternal(object : Exec<Item>() {
            override fun reportError(error: LocaleException) {
                super.reportError(error)
                // The failure screen appears only when no user has loaded yet; a failed refresh
                // leaves the earlier user on screen.
                if (view != null && currentUser == null) view.showUserLoadFailed()
            }

            override fun compute(): Item {
                // userId takes priority; ryId is used only when userId is null.
                val user = if (userId != null) {
                    userProvider.getUserById(userId)
                } else {
                    userProvider.getUserByRyId(ryId)
                }
                // Must come before buildTagVoice, which reads currentUser rather than the local
                // user.
                currentUser = user
                // Null when the user's nation has no entry in countryMap.
                val country =
                    CountryManager.instance.countryMap[user.nation] as Country?
                val tagVoice = buildTagVoice()
                return Item(user, tagVoice, country)
            }

            override fun onResult(user: Item) {
                if (view != null) view.showUser(user)
            }
        })
    }

    /**
     * Only the first chat tag counts. Example: duration 5, a non-empty sound and a tag_id that
     * TagUtils resolves give a TagVoice; duration 0, an empty sound or an unresolved tag_id give
     * null.
     */
    private fun buildTagVoice(): TagVoice? {
        val userChatTag = currentUser?.userChatTags?.firstOrNull()
        return if (userChatTag != null && userChatTag.duration > 0 && !userChatTag.sound.isNullOrEmpty()) {
            val tag = TagUtils.getChatTag(userChatTag.tag_id)
            if (tag != null) {
                TagVoice(
                    tag,
                    userChatTag.sound,
                    userChatTag.duration
                )
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * Apart from a refreshed userBase, the rebuilt item shows the fields already held in the
     * passed User.
     */
    private fun loadContactItem(user: User) {
        execInternal(object : Exec<Item>() {
            override fun compute(): Item {
                ProviderFactory.getInstance().userProvider.getUserBase(user.userId)?.apply {
                    // 获取本地表，如果有对应userId的UserBase的则使用
                    user.userBase = this
                }
                currentUser = user //当前展示的user
                val country =
                    CountryManager.instance.countryMap[user.nation] as Country?
                val tagVoice = buildTagVoice()
                return Item(user, tagVoice, country)
            }

            override fun onResult(user: Item) {
                if (view != null) view.showUser(user)
            }
        })
    }

    override fun getLive(creatorId: Long) {
        launchExec(false) {
            val builder = RestClient.builder()
            builder.params("creator_id", creatorId)
            builder.url("/xchat/user/userApi/GetLive")
            val info: LiveRoomInfo =
                builder.build(LiveRoomInfo::class.java).execute()
            LogUtil.log("alice_live", "${info.videoStreamUrl}")
            // Only the view call is switched to the main dispatcher; the request runs in
            // launchExec's own context.
            withContext(ExecPresenter.mainDispatcher) { view?.showLive(info) }
        }
    }

    override fun toggleFollow() {
        // Captures the user now, so a reload before compute runs cannot change which user is
        // toggled.
        val user = currentUser ?: return
        execInternal(object : Exec<Int>() {
            override fun compute(): Int {
                userProvider.toggleFollow(storageContext, user.userId)
                return 0
            }

            // Nothing to show; the 0 from compute only fills Exec's result type.
            override fun onResult(t: Int) {
            }
        })
    }

    override fun removeContact() {
        val user = currentUser ?: return
        execInternal(object : Exec<Int>() {
            override fun compute(): Int {
                // Steps run in order and any exception stops the later ones, so a failed contact
                // removal leaves the conversation and chat data in place.
                userProvider.removeContact(user.userId)
                val f = ProviderFactory.getInstance()
                f.chatProvider.removeConversation(user.ryId)
                f.chatProvider.removeUserData(user.userId)
                return 0
            }

            override fun onResult(t: Int) {
            }
        })
    }

    override fun toggleBlock() {
        val user = currentUser ?: return
        execInternal(object : Exec<Int>() {
            override fun compute(): Int {
                userProvider.toggleBlock(storageContext, user)
                return 0
            }

            override fun onResult(t: Int) {
            }
        })
    }

    override fun reportUser() {
        // Does nothing until a user has been loaded.
        val user = currentUser ?: return
        report(user.userId, "", 2)
    }


}
