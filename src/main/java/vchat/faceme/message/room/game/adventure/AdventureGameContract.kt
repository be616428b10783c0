package vchat.faceme.message.room.game.adventure

import vchat.common.entity.RoomUser
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.common.mvp.LocaleException
import vchat.common.voice.Adventure
import vchat.common.voice.AdventureConfig

/**
 * Contract of the truth-or-dare dialog: the seated users to put the question to, the question and
 * its price, and the start of a round.
 */
interface AdventureGameContract {

    /** A seated user the round may be played with; position is the seat id. */
    class SeatFocusItem(val user: RoomUser, val position: Int, var checked: Boolean)

    interface View : ForegroundView {
        fun showSeats(items: List<SeatFocusItem>)

        fun notifySeatsChanged()

        /** The question and the price of a round with count chosen users. */
        fun updateAdventure(config: AdventureConfig, count: Int)

        fun setAllChosen(allChosen: Boolean)

        /** The rules, shown the first time the game is opened. */
        fun showAdventureDialog(config: AdventureConfig)

        fun onAdventureStarted(adventure: Adventure)

        fun showError(error: LocaleException)
    }

    abstract class Presenter : ForegroundPresenter<View>() {
        /** init: the dialog just opened. */
        abstract fun loadSeats(init: Boolean)

        abstract fun chooseAll()

        abstract fun onItemClick(item: SeatFocusItem)

        /** Another question. */
        abstract fun refresh()

        abstract fun startGame()
    }
}
