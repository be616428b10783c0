package vchat.common.voice.tab

import vchat.common.agora.VoiceTimeManager
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.common.voice.RoomInfo

/**
 * Contract of the voice room list tab: the room list, the open-time window shown outside it, and
 * the icon leading back to the room the user is in.
 */
interface VoiceTabContract {

    /** One card of the list: the room and the colour of its card. */
    class Item(var room: RoomInfo, val color: Int) {
        /** Takes over the fresher copy of the same room. */
        fun updateRoom(info: RoomInfo) {
            // Only the room is replaced; the colour is kept, so a card keeps its colour across
            // refreshes.
            room = info
        }
    }

    interface View : ForegroundView {
        /** The pull-to-refresh header shows its loading state. */
        fun onRefreshFinished()

        /** The load-more footer shows its loading state. */
        fun onLoadMoreFinished()

        fun onRefreshResult(noMore: Boolean)

        fun onLoadMoreResult(noMore: Boolean)

        fun showNetError()

        fun showContent()

        fun setRoomList(list: MutableList<Item>)

        /** The rooms are closed now: the time window is shown instead of the list. */
        fun onShowTimeView(time: VoiceTimeManager.TimeObj)

        fun updateTime(time: VoiceTimeManager.TimeObj)

        fun updateVoiceIcon(show: Boolean, info: RoomInfo?)

        /** The current room was left; create tells whether a new room is to be created now. */
        fun onRoomCreated(create: Boolean)
    }

    abstract class Presenter : ForegroundPresenter<View>() {
        abstract fun refresh()

        abstract fun loadMore()

        abstract fun retry()

        /** The tab is started again: the list is reloaded when it is stale. */
        abstract fun refreshState()

        /** The tab became visible. */
        abstract fun onVisible()

        abstract fun backToRoom()

        /**
         * create is passed as in View.onRoomCreated: whether a new room is to be created once the
         * current one is left.
         */
        abstract fun quitRoom(create: Boolean)

        abstract fun entryRoom(room: RoomInfo)
    }
}
