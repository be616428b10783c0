/*
 * Loads pages of live hosts from the GetLives endpoint into one accumulated list, which the view
 * shows and which the position-based methods read. The presenter registers with EventBus in
 * attachView and unregisters in onDestroy. While registered, any VipChangeEvent reloads the VIP
 * info that the balance and affordability checks read. Entering a room prepares it off the main
 * path and enters it only once that succeeds. Some server error codes mark the chosen host as busy
 * or remove it, and the view is then told to redraw.
 */
package vchat.video.live

import com.kevin.core.http.net.RestClient
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vchat.common.entity.LiveRoomInfo
import vchat.common.entity.response.LiveShowListResponse
import vchat.common.live.LiveShowManager
import vchat.common.manager.CountryManager
import vchat.common.manager.VipChangeEvent
import vchat.common.manager.VipManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.LocaleException

class LiveShowListPresenter : VideoLiveShowListContract.Presenter() {

    /**
     * Paging cursor sent as last_id on non-refresh loads; it is replaced by the response's lastId
     * only after a non-empty page.
     */
    var lastId: Int = 1
    var vipInfo: VipManager.VipInfo? = null
    var hostList: MutableList<LiveRoomInfo> = mutableListOf()

    override fun attachView(mView: VideoLiveShowListContract.View) {
        super.attachView(mView)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VipChangeEvent) {
        loadVipInfo()
    }

    override fun loadHosts(refresh: Boolean) {
        launchExec(false) {
            val response = RestClient.builder().apply {
                url("/xchat/user/userApi/GetLives")
                // A refresh always asks from 0 and ignores the stored cursor.
                params("last_id", if (refresh) 0 else lastId)
            }.build(LiveShowListResponse::class.java).execute() as LiveShowListResponse
            val hosts = response.hosts
            // An empty page leaves both lastId and hostList untouched and only tells the view.
            if (hosts.size > 0) {
                setCreatorFlags(hosts)
                lastId = response.lastId
                // The list is changed and shown on the main dispatcher, where the adapter that
                // shares it reads it.
                withContext(ExecPresenter.mainDispatcher) {
                    if (refresh) {
                        // A refresh swaps in a new list object, so any reference taken from the
                        // old one keeps the old hosts.
                        hostList = response.hosts
                    } else {
                        hostList.addAll(response.hosts)
                    }
                    view.showHosts(hostList, refresh)
                }
            } else {
                withContext(ExecPresenter.mainDispatcher) {
                    view.onHostsEmpty(refresh)
                }
            }

        }
    }

    private fun setCreatorFlags(hosts: List<LiveRoomInfo>) {
        for (host in hosts) {
            val user = host.creator
            val countryInfo = CountryManager.instance.countryMap[user.nation]
            // Hosts whose nation has no entry in the country map get a null flag.
            user.flag = if (countryInfo == null) null else countryInfo.flag
            user.afterJsonBind()
        }
    }

    override fun loadVipInfo() {
        launchExec(false) {
            vipInfo = VipManager.getInstance().fetchVipInfo()
        }
    }

    override fun getHost(position: Int): LiveRoomInfo {
        return hostList[position]
    }

    override fun canAffordHost(position: Int): Boolean {
        val info = hostList[position]
        // False until vipInfo has loaded; with a balance of 100 and a price of 100 the check
        // passes.
        if (info != null && vipInfo != null && vipInfo?.balance!! >= info.price) {
            return true
        }
        return false
    }

    override fun getBalance(): Long {
        // Reports 0 before the first VIP fetch finishes.
        return vipInfo?.balance ?: 0L
    }

    override fun enterHostRoom(pos: Int) {
        execInternal(object : ExecPresenter.Exec<Boolean>() {
            override fun onResult(result: Boolean) {
                LiveShowManager.getInstance().enterRoom()
            }

            override fun compute(): Boolean {
                // pos is read against hostList when compute runs, so the host must still sit at
                // that index.
                val host = hostList[pos]
                LiveShowManager.getInstance().prepareRoom(host.roomId)
                return true
            }

            override fun reportError(error: LocaleException) {
                super.reportError(error)
                when (error.code) {
                    // The host stays in the list but is marked busy.
                    2550 -> {
                        hostList[pos].isBusy = 1
                        LogUtil.log("app_liveroom", "主播在忙线")
                        if (isViewAttached()) view.onDataChanged()
                    }
                    2551,
                    2543 -> {
                        LogUtil.log("app_liveroom", "主播已经下播")
                        // Removing shifts every later host down by one position, so positions the
                        // view holds must be refreshed through onDataChanged.
                        hostList.removeAt(pos)
                        if (isViewAttached()) view.onDataChanged()
                    }
                }
            }
        })
    }

}
