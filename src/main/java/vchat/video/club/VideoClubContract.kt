package vchat.video.club

import com.google.gson.annotations.SerializedName
import vchat.common.entity.GiftBean
import vchat.common.entity.RoomUser
import vchat.common.greendao.user.UserBase
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

/**
 * The night club room: the host ("master") on the big video, one paying guest at a time in the
 * small one, the guest's remaining time, gifts and the coins the host earned.
 */
interface VideoClubContract {

    interface View : ForegroundView {

        /** The user on the info card, with the last gift they sent (empty name and 0 for none). */
        fun showGuest(user: UserBase, giftName: String, cost: Int)

        /** The coins the host earned in this room; shown on the host's own screen only. */
        fun showCoins(coins: Long)

        /** Covers the guest's video once the guest's time is used up or the guest has left. */
        fun showEndMask(show: Boolean)

        /** The guest's remaining time, as text. */
        fun setCountV(text: String)

        fun closePage()

        /** The room's earnings: time charges and gifts, with the gift catalogue to name the gifts. */
        fun showCoinItems(items: List<CoinItem>, gifts: List<GiftBean>?)

        /**
         * A guest came on stage. ownVideo: the guest is this device's user, so the video is the
         * local camera; banRemoteVideo: the guest has turned the camera off.
         */
        fun showGuestIn(isMasterUser: Boolean, guest: UserBase, banRemoteVideo: Boolean, ownVideo: Boolean)

        fun onGuestOut(isMasterUser: Boolean, guest: UserBase)

        /** The host's video: the live stream, or the host's recorded clip. */
        fun onBindMaster(view: android.view.View)

        /** Diamonds each extension of the guest's time costs. */
        fun setPriceStage(price: Long)

        fun setIsMasterUser(isMaster: Boolean)

        /** The host's clip has ended: only the host's profile is left to show. */
        fun showMaster(user: UserBase)
    }

    /**
     * The view type is nullable, so every presenter call on it has to allow for no view being
     * attached.
     */
    abstract class Presenter : ForegroundPresenter<View?>() {

        abstract fun start()

        /** Closes the page; after a clip, the room that was kept for the next step is dropped. */
        abstract fun leaveOrStopPreview()

        /** The guest is waiting for a payment to go on to the next host. */
        abstract fun setWaiting(status: Boolean)

        abstract fun setPageVisible(visible: Boolean)

        abstract fun addTime()

        abstract fun onExitClick()

        abstract fun loadDiamonds()

        abstract fun coinList()
    }

    /** One earning of the room (getNightClubDetailHistory): type 24 a time charge, 25 a gift. */
    class CoinItem {
        /**
         * Gson fills these fields by their SerializedName keys, so renaming a Kotlin property
         * leaves the JSON mapping unchanged.
         */
        @SerializedName("type")
        var type = 0

        @SerializedName("x_coin")
        var coin = 0L

        /**
         * Only a gift (type 25) has a meaningful id here. It is looked up in the gift catalogue
         * passed to showCoinItems.
         */
        @SerializedName("gift_id")
        var giftId = 0

        /**
         * Null when the answer has no from_user, so callers must allow for an item without a
         * sender.
         */
        @SerializedName("from_user")
        var fromUser: RoomUser? = null

        /** Epoch seconds. */
        @SerializedName("create_time")
        var createTime = 0L
    }
}
