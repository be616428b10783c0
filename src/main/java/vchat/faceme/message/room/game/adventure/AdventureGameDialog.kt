package vchat.faceme.message.room.game.adventure

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.kevin.core.imageloader.FaceImageView
import org.greenrobot.eventbus.EventBus
import vchat.common.event.StartAdventureEvent
import vchat.common.mvp.BottomFragmentDialog
import vchat.common.mvp.LocaleException
import vchat.common.voice.Adventure
import vchat.common.voice.AdventureConfig
import vchat.common.widget.CommonToast
import vchat.common.widget.dialog.TipsDialog
import vchat.faceme.message.R

/**
 * The truth-or-dare sheet: the seated users to put the question to (all chosen at first), the
 * question with a button for another one, the price of the round, and start. A started round is
 * announced with StartAdventureEvent (its countdown first) and the sheet closes.
 */
class AdventureGameDialog : BottomFragmentDialog<AdventureGameContract.Presenter>(), AdventureGameContract.View {

    private val adapter = SeatAdapter()
    private var questionText: TextView? = null
    private var priceText: TextView? = null
    private var chooseAllText: TextView? = null

    override fun createPresenter(): AdventureGameContract.Presenter = AdventureGamePresenter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.adventure_game_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        questionText = view.findViewById(R.id.adventure_question)
        priceText = view.findViewById(R.id.adventure_price)
        chooseAllText = view.findViewById(R.id.adventure_choose_all)
        chooseAllText?.setOnClickListener { presenter.chooseAll() }
        view.findViewById<View>(R.id.adventure_refresh).setOnClickListener { presenter.refresh() }
        view.findViewById<View>(R.id.adventure_start).setOnClickListener { presenter.startGame() }
        view.findViewById<RecyclerView>(R.id.adventure_seats).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = this@AdventureGameDialog.adapter
        }
        adapter.setOnItemClickListener { _, _, position ->
            adapter.getItem(position)?.let { presenter.onItemClick(it) }
        }
        presenter.loadSeats(true)
    }

    override fun showSeats(items: List<AdventureGameContract.SeatFocusItem>) {
        adapter.setNewData(ArrayList(items))
    }

    override fun notifySeatsChanged() {
        adapter.notifyDataSetChanged()
    }

    override fun updateAdventure(config: AdventureConfig, count: Int) {
        questionText?.text = config.question ?: ""
        priceText?.text = getString(R.string.adventure_price, count, config.price)
    }

    override fun setAllChosen(allChosen: Boolean) {
        chooseAllText?.setText(if (allChosen) R.string.adventure_choose_none else R.string.adventure_choose_all)
    }

    override fun showAdventureDialog(config: AdventureConfig) {
        val ctx = context ?: return
        TipsDialog.builder().apply {
            setTitle(R.string.adventure_title)
            setContent(config.rules ?: "")
            setShowCancel(false)
        }.build(ctx).show()
    }

    override fun onAdventureStarted(adventure: Adventure) {
        EventBus.getDefault().post(StartAdventureEvent(adventure, true))
        dismiss()
    }

    override fun showError(error: LocaleException) {
        CommonToast.show(error.message)
    }

    private class SeatAdapter : BaseQuickAdapter<AdventureGameContract.SeatFocusItem, BaseViewHolder>(R.layout.adventure_game_seat_item) {
        override fun convert(helper: BaseViewHolder, item: AdventureGameContract.SeatFocusItem) {
            helper.getView<FaceImageView>(R.id.adventure_seat_avatar).loadImage(item.user.getThumbnailAvatar())
            helper.setText(R.id.adventure_seat_name, item.user.getNickname())
            helper.getView<CheckBox>(R.id.adventure_seat_check).isChecked = item.checked
        }
    }
}
