/*
 * Backs the country recommendation screen: it fetches VIP info, the country tab titles, pages of
 * recommended users per country and a free video anchor, and passes each result to the attached
 * view. Most loads go through execInternal with an Exec whose compute builds the result and whose
 * onResult hands it to the view; loadNavTitleList uses launchExec and switches to the main
 * dispatcher itself. recommendList and page are shared across calls, so refreshCountryList must
 * run before loadNextCountryPage for the paging to start from page 1.
 */
package vchat.contacts.match

import com.kevin.core.http.net.RestClient
import com.kevin.core.http.net.RestClientBuilder
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.withContext
import vchat.common.entity.AnchorResponse
import vchat.common.entity.ExploreCountryTitleList
import vchat.common.entity.RecommendUserBean
import vchat.common.manager.CountryManager
import vchat.common.manager.UserManager
import vchat.common.manager.VipManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.LocaleException
import vchat.contacts.match.contract.RecommendCountryContract

class RecommendCountryPresenter : RecommendCountryContract.Presenter() {
    /**
     * Users gathered across every page loaded so far; it is cleared when the server reports page 1
     * or lower, and appended to otherwise.
     */
    private val recommendList = mutableListOf<Any>()
    /**
     * Last page number reported by the server, not the last page requested, so the next-page
     * request builds on it.
     */
    private var page = 1

    /**
     * Shows VIP info only when the lookup returns non-null and the view is still attached;
     * otherwise nothing happens.
     */
    fun loadVipInfo() {
        execInternal(object : ExecPresenter.Exec<VipManager.VipInfo?>(false) {
            override fun compute(): VipManager.VipInfo? {
                return VipManager.getInstance().getVipInfo()
            }

            override fun onResult(vipInfo: VipManager.VipInfo?) {
                if (vipInfo != null) {
                    if (isViewAttached) {
                        view?.showVipInfo(vipInfo)
                    }
                }
            }
        })
    }

    /**
     * Same lookup as loadVipInfo, but it calls updateVipInfo, and its empty reportError means
     * errors never reach the view.
     */
    fun refreshVipInfo() {
        execInternal(object : ExecPresenter.Exec<VipManager.VipInfo?>(false) {
            override fun compute(): VipManager.VipInfo? {
                return VipManager.getInstance().getVipInfo()
            }

            override fun onResult(vipInfo: VipManager.VipInfo?) {
                if (isViewAttached && vipInfo != null) {
                    view?.updateVipInfo(vipInfo)
                }
            }

            override fun reportError(error: LocaleException) {}
        })
    }

    /**
     * Linear scan against the current user's nation; an empty list returns false.
     */
    private fun containsUserNation(nations: List<Int>): Boolean {
        for (nationId in nations) {
            if (UserManager.getInstance().user.nation == nationId) {
                return true
            }
        }
        return false
    }

    /**
     * Tabs are built in the order of response.countryIds, each matched against CountryManager's
     * list. Ids with no match are dropped, and an id matching several countries adds each one. For
     * example, if the user's nation is 5 and the ids are [3, 7], the tabs are Global, 3, 7; with
     * ids [5, 3] there is no Global tab.
     */
    fun loadNavTitleList() {
        val titles: MutableList<CountryManager.Country> = ArrayList<CountryManager.Country>()
        launchExec(false) {
            val response = RestClient.builder().apply {
                url("/xchat.user/userApi/getNavTitleList")
            }.build(ExploreCountryTitleList::class.java).request() as ExploreCountryTitleList

            // A global tab goes first when the user's own nation is not among the listed countries
            if (!containsUserNation(response.countryIds)) {
                titles.add(CountryManager.Country(0, "Global", "", "", "", 0))
            }

            val allCountries: List<CountryManager.Country> =
                CountryManager.instance.countryList
            for (countryId in response.countryIds) {
                for (country in allCountries) {
                    if (countryId == country.id) {
                        titles.add(country)
                    }
                }
            }

            // The view is touched only after switching back to the main dispatcher.
            withContext(ExecPresenter.mainDispatcher) {
                LogUtil.debug("mark ---->", "getNavTitleList online data")
                view?.showNavTitleList(titles)
            }
        }
    }

    /**
     * Inside the Exec, `page` means this parameter, which shadows the property, so `page > 1`
     * marks a load-more request.
     */
    private fun loadCountryPage(countryId: Int, page: Int) {
        execInternal(object : ExecPresenter.Exec<Pair<List<Any>, Boolean>>(false) {
            override fun reportError(error: LocaleException) {
                view?.showLoadError(error, page > 1)
            }

            override fun compute(): Pair<List<Any>, Boolean> {
                val response: RecommendUserBean =
                    RestClient.builder().apply {
                        url("xchat.user/userApi/getNavInfoList")
                        params("country_id", countryId)
                        params("page", page)
                    }.build(RecommendUserBean::class.java)
                        .request() as RecommendUserBean
                val suggestedUsers: MutableList<Any> = mutableListOf<Any>()

                if (!response.getOnlineUsers().isNullOrEmpty()) {
                    suggestedUsers.addAll(response.getOnlineUsers())
                }

                this@RecommendCountryPresenter.page = response.getPage()
                // A first page replaces the list instead of appending. For example, refresh gets
                // page 1, the list is cleared and then filled; the next call requests 2 and
                // appends.
                if (response.getPage() <= 1) {
                    recommendList.clear()
                }
                recommendList.addAll(suggestedUsers)
                // The view gets a copy, so later pages do not change a list it already holds; a
                // hasNextPage value of 1 means more pages exist.
                return Pair<List<Any>, Boolean>(
                    ArrayList<Any>(recommendList),
                    response.hasNextPage == 1
                )
            }

            override fun onResult(e: Pair<List<Any>, Boolean>) {
                view?.showRecommendList(e.first, e.second, page > 1)
            }
        })
    }

    /**
     * Resets the paging before the request, so a refresh always asks for page 1.
     */
    fun refreshCountryList(countryId: Int) {
        page = 1
        loadCountryPage(countryId, page)
    }

    /**
     * After the server reported page 2, this requests page 3.
     */
    fun loadNextCountryPage(countryId: Int) {
        loadCountryPage(countryId, page + 1)
    }

    /**
     * The two arguments are not used in the request; they pass through unchanged to
     * showFreeVideoAnchor.
     */
    fun loadFreeVideoMcn(winFreeVideoTimes: Int?, isDirectCall: Boolean) {
        execInternal(object : ExecPresenter.Exec<AnchorResponse>(false) {
            override fun compute(): AnchorResponse {
                return RestClientBuilder.builder().apply {
                    url("/xchat.user/userApi/getFreeVideoMcn")
                }.build(AnchorResponse::class.java).request() as AnchorResponse
            }

            override fun onResult(res: AnchorResponse) {
                view?.showFreeVideoAnchor(res, winFreeVideoTimes, isDirectCall)
            }
        })
    }
}
