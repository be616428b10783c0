package vchat.video.live

import vchat.common.entity.LiveRoomInfo
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

/**
 * The list of live shows now on: paged hosts, the viewer's balance, entering a show.
 */
interface VideoLiveShowListContract {

    interface View : ForegroundView {

        /** The whole list so far; refresh tells whether it was reloaded from the first page. */
        fun showHosts(hosts: MutableList<LiveRoomInfo>, refresh: Boolean)

        /** The page asked for was empty. */
        fun onHostsEmpty(refresh: Boolean)

        /** A host in the list changed (busy) or was dropped (ended the show). */
        fun onDataChanged()
    }

    abstract class Presenter : ForegroundPresenter<View>() {

        /**
         * refresh true reloads from the first page and replaces the list; false fetches the next
         * page and adds it to the list.
         */
        abstract fun loadHosts(refresh: Boolean)

        abstract fun loadVipInfo()

        /**
         * position is an index into the host list the view shows.
         */
        abstract fun getHost(position: Int): LiveRoomInfo

        /** Whether the balance covers the host's first minute. */
        abstract fun canAffordHost(position: Int): Boolean

        abstract fun getBalance(): Long

        abstract fun enterHostRoom(pos: Int)
    }
}
