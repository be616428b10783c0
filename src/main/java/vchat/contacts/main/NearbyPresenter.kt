/*
 * Drives a list of nearby users: it asks for location permission when shown or resumed, finds the
 * device position, and pages results from the fetcher for that position. Refresh and load-more
 * both go through loadData, which runs syncLoad under the shared mutex and then pushes the list,
 * end flag and lock state to the view on the main dispatcher. For a position, syncLoad calls
 * getLocation, which finds a new fix on refresh and reuses the cached one on load-more.
 * loadLocation waits for the first fix from any enabled provider and falls back to coordinates
 * saved in SPUtils. The page counter, the items list and the cached location are shared by all
 * these calls.
 */
package vchat.contacts.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.location.LocationManagerCompat
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.kevin.core.app.KlCore
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import vchat.common.helper.PermissionHelper
import vchat.common.manager.RewardManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.LocaleException
import vchat.common.mvp.NotifyUserException
import vchat.common.mvp.StorageContext
import vchat.contacts.R
import vchat.contacts.main.MainChildContract.Item
import vchat.contacts.main.filter.Filter

class NearbyPresenter : AbsChildPresenter() {

    /**
     * Cached position. getLocation sets it after each successful lookup, and onResume reads it to
     * decide whether to ask for permission again.
     */
    private var lastLocation: Location? = null
    private val manager: LocationManager by lazy {
        KlCore.getContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Next page to fetch. A refresh resets it to 1 and syncLoad increments it after each fetch.
     */
    private var page = 1

    /**
     * True only while loadLocation is running, from its first line until its finally block.
     */
    private var locating = false

    private class GPSE(msg: String?) : Exception(msg)

    private fun loadItems(page: Int, location: Location?, loadingType: StorageContext): Pair<List<Item>, Boolean> {
        val list = fetcher.fetch(page, location, loadingType)
        /**
         * The second value is the end flag, and it is true when the fetched page comes back empty.
         */
        return Pair(list, list.isEmpty())
    }

    private fun loadData(more: Boolean) {
        launchExec(false, object : ExecPresenter.DefaultCoroutineScopeExcetionListener() {
            override fun onException(source: Exception, error: LocaleException) {
                // The view's loading state is closed first, whichever error view follows.
                if (more) view?.onLoadMoreFinished(false) else view?.onLoadFinished(false)
                // A location failure shows the GPS error view; any other failure the network one.
                if (source is GPSE) {
                    view?.showGpsError()
                } else {
                    super.onException(source, error)
                    view?.showBadNetwork()
                }
            }
        }) {
            // Loads run one at a time, so a refresh and a load-more never mix their pages.
            val (list, end, show_remind) = mutex.withLock {
                if (!more) page = 1
                syncLoad(more, it)
            }

            withContext(mainDispatcher) {
                view?.setItems(list)
                if (!more) view?.onLoadFinished(end) else view?.onLoadMoreFinished(end)
                view?.showLock(show_remind)
            }
        }
    }

    override fun onShow() {
        requestLocationPermission()
    }

    private fun requestLocationPermission() {
        LogUtil.log("yaocheng1", "requestPermis${context}")
        // The presenter's context is cast to Activity, so it must be one when permission is
        // requested.
        PermissionHelper(context as Activity).let { p ->
            p.setOnGrantedListener { reload() }
            p.setDeniedListener { _, _, _ -> showPermissionPrompt() }
            // If the permission is granted, a full reload runs. If it is denied, the GPS error
            // view is shown in place of the list.
            p.request("android.permission-group.LOCATION")
        }
    }

    private fun reload() {
        LogUtil.log("yaocheng1", "requestPermis")
        loadData(false)
    }

    private fun showPermissionPrompt() {
        LogUtil.log("yaocheng1", "requestPermis${view}")
        view?.showGpsError()
    }

    override fun refresh(user: Boolean) {
        loadData(false)
    }

    override fun loadMore() {
        loadData(true)
    }

    override fun onResume() {
        //尚无定位且不在定位中时重新请求权限
        if (lastLocation == null && !locating) {
            requestLocationPermission()
        }
    }

    override fun onFilterChanged(filter: Filter) {

    }

    override fun handleCountEvent(event: RewardManager.CountEvent, context: StorageContext): Boolean =
        event.key == "nearby" && fetcher.isUnlocked(context)

    private suspend fun getLocation(reload: Boolean): Location? {
        // A refresh passes reload = true, so it always finds a new fix, while load-more reuses the
        // cache. If loadLocation throws, the cache is left as it was.
        return (if (lastLocation == null || reload) loadLocation() else lastLocation).also { lastLocation = it }
    }

    @SuppressLint("MissingPermission")
    private suspend fun loadLocation(): Location? {
        locating = true
        val updateChannel = Channel<Location>()//Channel的容量为0,去除缓存
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // With no buffer, offer returns false and drops any update that arrives while no
                // receive is waiting.
                updateChannel.offer(location)
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            }

            override fun onProviderEnabled(provider: String?) {
            }

            override fun onProviderDisabled(provider: String?) {
            }
        }
        try {
            val fineGranted: Boolean = PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
            val coarseGranted: Boolean = PermissionUtils.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)

            // The parentheses work out to (neither permission granted) or (location off). For
            // example, fine location granted but location services disabled still throws GPSE, and
            // loadData then shows the GPS error view.
            if (!fineGranted && !coarseGranted || !LocationManagerCompat.isLocationEnabled(manager)) {
                throw GPSE("")
            }
            manager.getProviders(true).forEach {
                withContext(mainDispatcher) {
                    // Updates are registered on the main dispatcher with a 1000 ms minimum
                    // interval and no minimum distance, one registration per enabled provider.
                    manager.requestLocationUpdates(it, 1000, 0f, listener)
                }
            }
            // Only the first fix within 10 seconds is used. On timeout, l is null and the saved
            // coordinates are tried.
            val l: Location? = withTimeoutOrNull(10000) {
                updateChannel.receive()
            }
            if (l != null) {
                SPUtils.getInstance().put("near_longitude", l.longitude.toString(), true)
                SPUtils.getInstance().put("near_latitude", l.latitude.toString(), true)
            } else {
                // The fallback is used only if both saved strings exist and parse as doubles.
                // Otherwise execution falls through with l still null.
                SPUtils.getInstance().getString("near_longitude", null)?.let { it ->
                    it.toDoubleOrNull()?.let { lon ->
                        SPUtils.getInstance().getString("near_latitude", null)?.let { it ->
                            it.toDoubleOrNull()?.let { lat ->
                                return Location("").apply {
                                    latitude = lat
                                    longitude = lon
                                }.also {
                                    LogUtil.log("yaocheng", "ol = $l")
                                }
                            }
                        }
                    }
                }
            }
            LogUtil.log("yaocheng", "l = $l")
            // With neither a fix nor saved coordinates, this throws NotifyUserException rather
            // than GPSE, so loadData shows the bad-network view.
            return l ?: throw NotifyUserException(KlCore.getContext().getString(R.string.bad_network))
        } finally {
            // NonCancellable lets the listener be removed even when the coroutine was cancelled,
            // for example by the surrounding scope.
            withContext(mainDispatcher + NonCancellable) {
                manager.removeUpdates(listener)
            }
            updateChannel.close()
            locating = false
        }
    }

    private suspend fun syncLoad(more: Boolean, loadingType: StorageContext): Triple<List<Item>, Boolean, Boolean> {
        return blockUntil(more) {
            // The page number is read before the location lookup suspends. For example, a refresh
            // with page reset to 1 fetches page 1 and leaves page at 2 for the next load-more.
            val _page = page
            val l = getLocation(!more)
            val (list, end) = loadItems(_page, l, loadingType)
            // A refresh replaces the accumulated items, while load-more appends to them.
            if (more.not()) items.clear()
            items.addAll(list)
            // toShow is a separate copy, so the entries added below go to the view but are never
            // saved by the fetcher.
            val toShow = mutableListOf<Item>().apply {
                addAll(items)
            }
            page += 1
            fetcher.save(items, loadingType)

            var show_adw = false
            // When the list is not empty and the fetcher reports it locked, Item(0, null) is put
            // at the head. Once 10 or more items are loaded, an Item with first argument 1 is also
            // appended at the end.
            if (toShow.isNotEmpty() && !fetcher.isUnlocked(loadingType)) {
                show_adw = true
                toShow.add(0, Item(0, null))
                if (items.size >= 10) {
                    toShow.add(Item(1, toShow.firstOrNull()?.userItem))
                }
            }
            Triple(toShow, end, show_adw)
        }
    }
}
