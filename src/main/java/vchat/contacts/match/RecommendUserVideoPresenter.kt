/*
 * Runs the activity's background work: it looks up a country flag and drives a progress ticker.
 * Both tasks run through launchExec and switch to the main dispatcher before calling the view,
 * which may be null.
 */
package vchat.contacts.match

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import vchat.common.manager.CountryManager
import vchat.common.mvp.ExecPresenter
import vchat.contacts.match.contract.RecommendUserVideoContract

class RecommendUserVideoPresenter : RecommendUserVideoContract.Presenter() {

    override fun loadCountryFlag(areaId: Int) {
        launchExec(false) {
            val flag = CountryManager.instance.countryMap[areaId]!!.flag

            withContext(ExecPresenter.mainDispatcher) {
                view?.showCountryFlag(flag)
            }
        }
    }

    override fun startProgressTimer() {
        launchExec(false) {
            // Repeats until the coroutine is cancelled, with one tick about every 20 ms.
            while (true) {
                withContext(ExecPresenter.mainDispatcher) { view?.updateProgress() }
                delay(20L)
            }
        }
    }
}
