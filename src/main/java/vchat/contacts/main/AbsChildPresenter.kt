/*
 * Defines the shared base for the home list presenters. It holds the item list, a mutex and a
 * lazily built fetcher for subclasses, and pads non-paging loads to a minimum duration. It
 * registers with EventBus when a view is attached and unregisters when it is detached. VIP changes
 * push a copy of the items to the view. Reward count events go to the subclass hook under the
 * mutex, and only a true result triggers a view update on the main dispatcher.
 */
package vchat.contacts.main

import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vchat.common.manager.RewardManager
import vchat.common.manager.VipChangeEvent
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.StorageContext
import kotlin.math.abs

abstract class AbsChildPresenter : MainChildContract.Presenter() {
    /**
     * Subclasses share this lock with the count-event handler, so their changes to items are not
     * interleaved with handleCountEvent.
     */
    protected val mutex = Mutex()

    internal val fetcher by lazy { HomeDataFetcher() }

    /**
     * Only non-paging calls to blockUntil clear this flag, so paging loads never use up the longer
     * first wait.
     */
    private var firstFetch = true

    protected suspend fun <R> blockUntil(more: Boolean, block: suspend () -> R): R {
        if (more) {
            return block()//加载更多不需要防抖
        }
        // Pads the load to a minimum duration. For example, a first fetch whose block takes 300 ms
        // then waits another 1700 ms.
        val startTime = System.currentTimeMillis()
        //防抖 至少1s以内时间才返回
        val result = block()
        val endTime = System.currentTimeMillis()
        //第一次加载防抖2秒
        if (firstFetch) {
            // The flag is cleared before the duration check, so a first fetch that takes over 2 s
            // still makes later calls use the 1 s minimum.
            firstFetch = false
            // Once the early return below is passed, elapsed time is under 2000, so this equals
            // 2000 minus the elapsed time.
            val delayTime = abs(2000 - (endTime - startTime)).coerceAtMost(2000)
            if (endTime - startTime >= 2000)
                return result
            LogUtil.d("yaocheng", "$delayTime-${endTime - startTime}")
            delay(delayTime)
        } else {
            val delayTime = abs(1000 - (endTime - startTime)).coerceAtMost(1000)
            if (endTime - startTime >= 1000)
                return result
            LogUtil.d("yaocheng", "$delayTime-${endTime - startTime}")
            delay(delayTime)
        }
        return result
    }

    protected val items: MutableList<MainChildContract.Item> = ArrayList()

    override fun attachView(view: MainChildContract.View?) {
        super.attachView(view)
        EventBus.getDefault().register(this)
    }

    override fun detachView() {
        super.detachView()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VipChangeEvent) {
        LogUtil.i("wenbo_vipchange", "充值成功" + event.getState())
        // The view gets a new list, so later changes to items do not change the list it holds.
        val copyList = ArrayList<MainChildContract.Item>().also { it.addAll(items) }
        view?.setItems(copyList)
        view?.finishRefresh()
        view?.refreshList()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RewardManager.CountEvent) {
        launchUntilEnd(false) {
            // The hook runs while holding the mutex; the view update below runs after the lock is
            // released.
            val result = mutex.withLock {
                handleCountEvent(event, it)
            }
            if (result) {
                // View methods are called on the main dispatcher, and only when the subclass
                // reports that something changed.
                withContext(ExecPresenter.mainDispatcher) {
                    val copyList = ArrayList<MainChildContract.Item>().also { list ->
                        list.addAll(items)
                    }
                    view?.setItems(copyList)
                    view?.finishRefresh()
                }
            }
        }
    }

    /**
     * Subclasses apply the event to items and return true when the list should be pushed to the
     * view.
     */
    protected abstract fun handleCountEvent(event: RewardManager.CountEvent, context: StorageContext): Boolean
}
