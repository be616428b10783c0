/*
 * Drives a heart-draw room game from the shared game state: depending on the game's status it
 * shows either a choose page for joining and starting, or a timed playback of the game. For
 * playback, buildScripts turns the game's kick list and config durations into back-to-back scripts
 * on the server clock, one per kicked user, then one showing the result. onGameStart runs the
 * scripts one after another in a single job held in gameJob. onGameChoose, cancelGame and each new
 * start cancel that job first. All dialogs live in one lazily built UiModel, and every path that
 * leaves the game closes them through dismissAllDialogs.
 */
package vchat.faceme.message.room.game.heart

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.kevin.core.http.net.ServerTimeManager
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import vchat.common.analytics.Analytics
import vchat.common.entity.WheelGame
import vchat.common.greendao.user.UserBase
import vchat.common.manager.ConfigManager
import vchat.common.manager.LocalH5Provider
import vchat.common.manager.UserManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.common.mvp.LocaleException
import vchat.common.voice.manager.WheelGameConfig
import vchat.common.voice.manager.WheelGameManager
import vchat.common.widget.ToastUtils
import vchat.faceme.message.R
import kotlin.math.abs

class HeartDrawPresenter : ForegroundPresenter<ForegroundView>() {

    /**
     * The running playback coroutine, so that a new choose or start phase, or cancelGame, can stop
     * the previous one before it touches the dialogs.
     */
    private var gameJob: Job? = null

    private val uiModel by lazy { UiModel(context) }

    /**
     * A time window in server-clock milliseconds; a script counts as over once the server time
     * reaches endTime.
     */
    private open class ScriptData(val startTime: Long, val endTime: Long)

    private interface IScript {
        suspend fun onScriptStart(scope: CoroutineScope)

        fun isFinished(): Boolean
    }

    /**
     * A script is finished either once it has been started or once its window has passed. This
     * lets a user who joins late skip rounds that already ended and resume at the current one.
     */
    private open class AbsScript(private val data: ScriptData, protected val model: UiModel) : IScript {

        private var finished = false

        override fun isFinished(): Boolean {
            if (finished) {
                return true
            }
            return ServerTimeManager.getInstance().serverTime >= data.endTime
        }

        /**
         * Time left until endTime, clamped at 0 so a late script never gets a negative delay.
         */
        protected fun getRemainingMs(): Long {
            val currentTime = ServerTimeManager.getInstance().serverTime
            return if (currentTime < data.endTime) {
                data.endTime - currentTime
            } else {
                0L
            }
        }


        /**
         * Wait until startTime, clamped at 0 when the start has already passed.
         */
        protected fun getStartDelay(): Long {
            val currentTime = ServerTimeManager.getInstance().serverTime
            return if (currentTime < data.startTime) {
                data.startTime - currentTime
            } else {
                0L
            }
        }


        override suspend fun onScriptStart(scope: CoroutineScope) {
            // Marking the script finished on entry keeps findFirstUnfinished from handing out the
            // same script again while it is still running.
            finished = true
        }
    }

    /**
     * endTime is the start plus all three phases. For example, with guessMs 3000, pickMs 2000 and
     * readyMs 1000, a round starting at 100000 ends at 106000.
     */
    private class RoundScriptData(
        startTime: Long,
        val guessMs: Long,
        val pickMs: Long,
        readyMs: Long,
        val users: List<UserBase>,
        val target: UserBase,
        val memberCount: Int,
        val stake: Int,
        val winnerCount: Int
    ) : ScriptData(startTime, startTime + guessMs + pickMs + readyMs)


    private class ResultScriptData(
        startTime: Long,
        endTime: Long,
        val winner: UserBase,
        val totalStake: Int
    ) : ScriptData(startTime, endTime)

    private class RoundScript(private val data3: RoundScriptData, model: UiModel) : AbsScript(data3, model) {

        fun getData(): RoundScriptData {
            return data3
        }

        /**
         * Timeline of a round: wait for the start, show all users for the guess phase, reveal the
         * kicked target, then hold until endTime. The guess delay is the full guessMs even when
         * the round was entered late.
         */
        override suspend fun onScriptStart(scope: CoroutineScope) {
            super.onScriptStart(scope)
            //等待开始
            getStartDelay().let {
                if (it > 0L) {
                    delay(it)
                }
            }
            withContext(ExecPresenter.mainDispatcher) {
                model.gameDialog.startRound(data3.users, data3.guessMs)
            }
            data3.guessMs.let {
                if (it > 0L) {
                    delay(it)
                }
            }

            withContext(ExecPresenter.mainDispatcher) {
                model.gameDialog.showKicked(data3.target)
            }
            // Covers the pick and ready phases, measured from now against endTime.
            getRemainingMs().let {
                if (it > 0L) {
                    delay(it)
                }
            }
        }
    }

    private class ResultScript(private val data2: ResultScriptData, model: UiModel) : AbsScript(data2, model) {


        fun getData(): ResultScriptData {
            return data2
        }

        override suspend fun onScriptStart(scope: CoroutineScope) {
            super.onScriptStart(scope)
            // Asks the manager to refresh its game state as soon as the result phase begins,
            // before waiting for the start.
            WheelGameManager.getInstance().refreshGame()
            //等待开始
            val readyMs = getStartDelay()
            if (readyMs > 0L) {
                delay(readyMs)
            }
            withContext(ExecPresenter.mainDispatcher) {
                model.resultDialog.show(data2.winner, data2.totalStake)
            }
            val dismissDelay = getRemainingMs()
            LogUtil.d("HeartDraw", dismissDelay.toString())
            // When the window is already over, for example on a late resume, the result dialog is
            // closed at once rather than left open.
            if (dismissDelay <= 0) {
                withContext(ExecPresenter.mainDispatcher) {
                    model.resultDialog.dismiss()
                }
                return
            }
            // The wait runs as a separate child so that closing the dialog by hand can cancel it
            // early. await then throws, and the catch below swallows it, so the playback loop
            // moves on.
            val job = scope.async {
                delay(dismissDelay)
            }
            model.resultDialog.setOnDismissListener {
                job.cancel()
            }
            try {
                job.await()
            } catch (e: Exception) {
                LogUtil.d("HeartDraw", "强行取消")
            }
        }


    }

    /**
     * Each dialog is created on first access with the presenter's context, and is then reused
     * across rounds and games.
     */
    class UiModel(context: Context) {

        val tipDialog by lazy {
            HeartDrawTipsDialog(context)
        }

        val gameDialog by lazy {
            HeartDrawChooseDialog(context)
        }


        val resultDialog by lazy {
            HeartDrawResultDialog(context)
        }


    }

    /**
     * Touching each lazy property here also creates any dialog that was not yet built, just to
     * dismiss it.
     */
    private fun dismissAllDialogs() {
        uiModel.gameDialog.dismiss()
        uiModel.resultDialog.dismiss()
        uiModel.tipDialog.dismiss()
    }

    private fun startGame() {
        //选择分页面点击开始
        val wheelGame = WheelGameManager.getInstance().game
        val config = WheelGameManager.getInstance().config
        LogUtil.d("HeartDraw", "" + wheelGame + config)
        if (wheelGame == null || config == null) {
            return
        }
        Analytics.instance.trackClick("607")
        // At least two members are needed before a start request is sent; otherwise only a toast
        // is shown.
        if (wheelGame.membersList.size >= 2) {
            launchUntilEnd(true) {
                WheelGameManager.getInstance().startGame(wheelGame.gameId)
            }
        } else {
            ToastUtils.show(R.string.heart_draw_game_start_not_engouh)
        }
    }

    private fun updateGameDialog(dialog: HeartDrawChooseDialog, config: WheelGameConfig, wheelGame: WheelGame) {
        val userBases = wheelGame.membersList
        // Only the choose status (1) updates the dialog; any other status leaves it as it is.
        if (wheelGame.status == 1) {
            val users = ArrayList<UserBase?>()
            users.addAll(userBases)
            // Free seats are padded with nulls up to maxMembers, e.g. 4 members with maxMembers 6
            // add 2 empty slots.
            val placeHolderCount = config.maxMembers - users.size
            if (placeHolderCount > 0) {
                for (i in 0 until placeHolderCount) {
                    users.add(null)
                }
            }
            val isIn = isUserInGame(userBases)
            dialog.setJoined(isIn)
            dialog.setUsers(users)
            dialog.setMemberCount(userBases.size, config.maxMembers)
            // The shown pot is stake times the member count, but with no members it shows one
            // stake rather than 0.
            if (userBases.isEmpty()) {
                dialog.setTotalStake(config.stake)
            } else {
                dialog.setTotalStake(config.stake * userBases.size)
            }
            dialog.showChoosePage()
            dialog.setTitleRes(R.string.heart_draw_game_dialog_title_pre)
        }

    }


    private fun onGameChoose(config: WheelGameConfig, wheelGame: WheelGame) {
        LogUtil.d("HeartDraw", "")
        //选人
        gameJob?.cancel()
        uiModel.resultDialog.dismiss()
        uiModel.gameDialog.let {
            //选人阶段
            updateGameDialog(it, config, wheelGame)
            it.setCreator(wheelGame.createId == UserManager.getInstance().user.userId)
            it.setActions({
                startGame()
            }, {
                endGame()
            }, {
                joinGame(false)
            })
            it.show()
        }
        checkShowGuide(config, wheelGame)
    }

    private fun endGame() {
        //终止游戏
        val wheelGame = WheelGameManager.getInstance().game
        val config = WheelGameManager.getInstance().config
        LogUtil.d("HeartDraw", "" + wheelGame + config)
        if (wheelGame == null || config == null) {
            return
        }
        launchUntilEnd(true) {
            WheelGameManager.getInstance().endGame(wheelGame.gameId)
        }
    }

    private fun joinGame(confirmed: Boolean) {
        val wheelGame = WheelGameManager.getInstance().game
        val config = WheelGameManager.getInstance().config
        LogUtil.d("HeartDraw", "" + wheelGame + config)
        if (wheelGame == null || config == null) {
            return
        }
        val userBases = wheelGame.membersList
        val isIn = isUserInGame(userBases)
        // A user already in the game never sends a second join.
        if (isIn) {
            return
        }
        launchExec(
            true,
            object : ExecPresenter.DefaultCoroutineScopeExcetionListener() {
                override fun onException(source: Exception, error: LocaleException) {
                    super.onException(source, error)
                    // When the error code is 6000, the recharge page is opened after the default
                    // handling.
                    if (error.code == 6000) {
                        val provider = LocalH5Provider.getInstance()
                        provider.openRecharge(context, "", "?from=32")
                    }
                }
            }
        ) { con ->

            if (confirmed) {
                WheelGameManager.getInstance().joinGame(wheelGame.gameId)
            } else {
                // The tip is shown until the user checks its opt-out box, which stores false under
                // this key. The flag defaults to true.
                if (con.storage.getBoolean("heart_draw_tip_confirm", true)) {
                    withContext(ExecPresenter.mainDispatcher) {
                        uiModel.tipDialog.show()
                        val totalCount = config.stake
                        // Joining from the tip goes back through joinGame with confirmed set, so
                        // the membership check runs again before the request.
                        uiModel.tipDialog.bind(totalCount) { joinImmediatelyNext, tipCheckOut ->
                            if (joinImmediatelyNext) {
                                joinGame(true)
                            }
                            con.storage.put("heart_draw_tip_confirm", !tipCheckOut)
                        }
                    }
                } else {
                    WheelGameManager.getInstance().joinGame(wheelGame.gameId)
                }
            }
        }
    }

    private fun checkShowGuide(config: WheelGameConfig, wheelGame: WheelGame) {
        LogUtil.d("HeartDraw", "")
        //判断显示引导
        launchUntilEnd(false) { storage ->
            if (!storage.storage.getBoolean("heart_draw_guide", false)) {
                storage.storage.put("heart_draw_guide", true)
                withContext(ExecPresenter.mainDispatcher) {
                    // The creator gets the creator guide; other users get the join guide with the
                    // stake.
                    if (wheelGame.createId == storage.uid) {
                        uiModel.gameDialog.showCreatorGuide()
                    } else {
                        uiModel.gameDialog.showJoinGuide(config.stake)
                    }
                }
            }
        }
    }

    private fun onGameStart(config: WheelGameConfig, wheelGame: WheelGame) {
        LogUtil.d("HeartDraw", "")
        //进入游戏
        gameJob?.cancel()
        gameJob = launchExec(false, object : ExecPresenter.DefaultCoroutineScopeExcetionListener() {
            override fun onException(source: Exception, error: LocaleException) {
                super.onException(source, error)
                // A failure in playback closes all dialogs, so no half-played round stays on
                // screen.
                dismissAllDialogs()
            }
        }) {
            // Show the start toast only when the game begins about now
            val scriptStartTime = wheelGame.startTime * 1000L
            val currentTime = ServerTimeManager.getInstance().serverTime
            // The toast appears only within 5 seconds either side of the start. For example, with
            // start 100000 and now 103000 the gap is 3000, so it shows; resuming later skips it.
            val needsShowAnyway = abs(scriptStartTime - currentTime) < 5 * 1000
            val scripts = buildScripts(config, wheelGame)
            if (needsShowAnyway) {
                withContext(ExecPresenter.mainDispatcher) {
                    val toast = Toast.makeText(context, "", Toast.LENGTH_SHORT)
                    val toastView = LayoutInflater.from(context).inflate(R.layout.heart_draw_start_toast, null)
                    val title = toastView.findViewById<TextView>(R.id.title)
                    val storage = ConfigManager.getInstance()
                    title.typeface = storage.typeface
                    toast.view = toastView
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
            // Each pass starts the first script that is neither started nor past its end, and
            // blocks until that script returns. Once findFirstUnfinished returns null, the loop
            // ends and the dialogs are closed.
            while (true) {
                val nextScript = findFirstUnfinished(scripts)
                nextScript?.let {
                    it.onScriptStart(this)
                } ?: break
            }
            withContext(ExecPresenter.mainDispatcher) {
                dismissAllDialogs()
            }
        }
    }

    fun cancelGame() {
        LogUtil.d("HeartDraw", "")
        gameJob?.cancel()
        dismissAllDialogs()
    }

    fun refreshGameState() {
        try {
            val wheelGame = WheelGameManager.getInstance().game
            val config = WheelGameManager.getInstance().config
            LogUtil.d("HeartDraw", "" + wheelGame + config)
            if (wheelGame == null || config == null) {
                return
            }
            // Status 1 opens the choose page, statuses 2 and 3 start playback, and any other value
            // does nothing. Errors are logged and then rethrown to the caller.
            when (wheelGame.status) {
                1 -> onGameChoose(config, wheelGame)
                2, 3 -> onGameStart(config, wheelGame)
            }
        } catch (e: Exception) {
            LogUtil.e("HeartDraw", "", e)
            throw e
        }
    }

    fun refreshGameDialog() {
        val wheelGame = WheelGameManager.getInstance().game
        val config = WheelGameManager.getInstance().config
        LogUtil.d("HeartDraw", "" + config + wheelGame)
        if (config == null || wheelGame == null) {
            // the game was ended before it ran: its choose page goes away
            uiModel.gameDialog.dismiss()
            return
        }
        updateGameDialog(uiModel.gameDialog, config, wheelGame)
    }

    /**
     * Null entries, such as padding slots, never match the current user id.
     */
    private fun isUserInGame(userBases: Iterable<UserBase?>): Boolean {
        val currentUid = UserManager.getInstance().user.userId
        return userBases.any {
            it?.userId == currentUid
        }
    }

    /**
     * Scripts are checked in list order, so the rounds run in kick order and the result always
     * comes last.
     */
    private fun findFirstUnfinished(scripts: List<IScript>): IScript? {
        scripts.forEach { iter ->
            if (!iter.isFinished()) {
                LogUtil.d("HeartDraw", "find one " + iter::class.java.simpleName)
                return iter
            }
        }
        return null
    }

    /**
     * Only the first user with the id is removed. The break also stops the loop right after the
     * removal, so iteration does not go on over the changed list.
     */
    private fun removeUserById(users: ArrayList<UserBase>, uid: Long): ArrayList<UserBase> {
        for (userBase in users) {
            if (userBase.userId == uid) {
                users.remove(userBase)
                break
            }
        }
        return users
    }

    private fun buildScripts(config: WheelGameConfig, wheelGame: WheelGame): List<IScript> {
        val result = ArrayList<IScript>()
        val users = ArrayList<UserBase>()
        users.addAll(wheelGame.membersList)
        val guessKickCount = wheelGame.kickList.size
        // Server start time in seconds becomes milliseconds, and each script starts where the
        // previous one ended. For example, two rounds of 6000 ms from 100000 give 100000–106000
        // and 106000–112000, and the result starts at 112000.
        var startTime = wheelGame.startTime * 1000L
        for (i in 0 until guessKickCount) {
            val uid = wheelGame.kickList[i]
            val data = RoundScriptData(
                startTime = startTime,
                guessMs = config.guessDuration,
                pickMs = config.pickSeconds * 1000L,
                readyMs = config.readySeconds * 1000L,
                users = ArrayList(users),
                target = users.find { it.userId == uid }!!,
                memberCount = wheelGame.membersList.size,
                stake = config.stake,
                winnerCount = config.winnerCount,
            )
            startTime = data.endTime
            removeUserById(users, uid)
            result.add(RoundScript(data, uiModel))
        }
        LogUtil.d("HeartDraw", config.resultDuration.toString())
        val resultEndTime = startTime + config.resultDuration
        val resultData = ResultScriptData(
            startTime,
            resultEndTime,
            winner = users.find {
                it.userId == wheelGame.winUserId
            }!!,
            totalStake = wheelGame.membersList.size * config.stake,
        )
        result.add(
            ResultScript(resultData, uiModel)
        )
        return result
    }

    override fun detachView() {
        // the dialogs need the view's context, which detaching drops
        dismissAllDialogs()
        super.detachView()
    }
}
