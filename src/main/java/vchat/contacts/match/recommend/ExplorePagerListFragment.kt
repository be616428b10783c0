/*
 * Builds one explore page from its arguments and fills it through RecommendCountryPresenter.
 * Refresh and load-more on the SmartRefreshLayout ask the presenter for this page's country, and
 * showRecommendList replaces the grid with the full list. On the page with country id 0 it also
 * requests the country tabs. That page rebuilds its card row whenever the tabs, the users or the
 * VIP flag change. A CallPresenter is registered alongside it so the grid can start video calls.
 */
package vchat.contacts.match.recommend

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import vchat.common.call.CallPresenter
import vchat.common.entity.AnchorResponse
import vchat.common.entity.OnlineUsers
import vchat.common.manager.CountryManager
import vchat.common.manager.VipManager
import vchat.common.mvp.ForegroundFragment
import vchat.common.mvp.LocaleException
import vchat.contacts.R
import vchat.contacts.adapter.RecommendCountryItemAdapter
import vchat.contacts.adapter.RecommendCountryListAdapter
import vchat.contacts.match.RecommendCountryPresenter
import vchat.contacts.match.contract.RecommendCountryContract

/**
 * One page of the explore screen: the users of one country (country id 0: of every country) in a
 * two-column grid, page by page. The "Global" page also shows a card per country with its hosts,
 * the way into that country's full list for a VIP.
 */
class ExplorePagerListFragment : ForegroundFragment<RecommendCountryPresenter>(), RecommendCountryContract.View {

    /**
     * Read from the arguments in initView; 0 selects the all-country page, the only one that shows
     * country cards.
     */
    private var countryId = 0
    /**
     * Starts from the arguments, then follows showVipInfo; handed to each new card adapter.
     */
    private var isVip = false
    private var refreshLayout: SmartRefreshLayout? = null
    private var countryCards: RecyclerView? = null
    private var usersAdapter: RecommendCountryListAdapter? = null
    private var countries: List<CountryManager.Country> = emptyList()
    /**
     * The last list showRecommendList delivered, kept so the cards can be rebuilt when the tabs or
     * the VIP state arrive later; items that aren't OnlineUsers are dropped when grouping.
     */
    private var users: List<Any> = emptyList()

    override fun getLayoutId(): Int = R.layout.fragment_explore_pager_list

    override fun createPresenter(): RecommendCountryPresenter = RecommendCountryPresenter()

    override fun onCreateExtendPresenters() {
        super.onCreateExtendPresenters()
        // Registered as an extra presenter so the video-call listener can look it up by class.
        registerExtendPresenter(CallPresenter())
    }

    override fun initView(rootView: View?) {
        // A fragment created without newInstance falls back to country 0 and non-VIP.
        countryId = arguments?.getInt(KEY_COUNTRY_ID) ?: 0
        isVip = arguments?.getBoolean(KEY_IS_VIP) ?: false
        // With no root view nothing is wired and no load starts.
        val root = rootView ?: return
        refreshLayout = root.findViewById(R.id.explore_refresh)
        countryCards = root.findViewById(R.id.explore_country_cards)
        val usersView = root.findViewById<RecyclerView>(R.id.explore_users)
        usersView.layoutManager = GridLayoutManager(context, 2)
        usersAdapter = RecommendCountryListAdapter(requireContext()).apply {
            setOnVideoCallListener(object : RecommendCountryListAdapter.OnVideoCallListener {
                override fun onVideoCall(userId: Long) {
                    getExtendPresenter<CallPresenter>(CallPresenter::class.java)
                        .callVideoByUid(userId, false, 0, null, "10")
                }
            })
        }
        usersView.adapter = usersAdapter
        refreshLayout?.setOnRefreshListener { presenter.refreshCountryList(countryId) }
        // Both listeners pass the same countryId; whatever comes back arrives as a full list in
        // showRecommendList.
        refreshLayout?.setOnLoadMoreListener { presenter.loadNextCountryPage(countryId) }
        if (countryId == 0) {
            countryCards?.visibility = View.VISIBLE
            countryCards?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            presenter.loadNavTitleList()
        }
        // The tab request and this first page may answer in either order; updateCountryCards
        // returns while no tabs have arrived and runs again after each answer.
        presenter.refreshCountryList(countryId)
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the VIP screen may have unlocked the country lists.
        presenter?.loadVipInfo()
    }

    /**
     * Runs on success and on error, so whichever spinner is active, refresh or load-more, stops.
     */
    private fun finishLoading() {
        refreshLayout?.finishRefresh()
        refreshLayout?.finishLoadMore()
    }

    /** The country cards of the "Global" page, from the users loaded so far. */
    private fun updateCountryCards() {
        val cards = countryCards ?: return
        if (countryId != 0 || countries.isEmpty()) return
        // Groups the loaded users by their nation field so each card gets its own users.
        val byCountry: Map<Int, List<OnlineUsers>> = users.filterIsInstance<OnlineUsers>().groupBy { it.nation }
        val texts = ArrayList<String>()
        for (country in countries) {
            // A country with no loaded users counts 0. Example: tabs 1 and 2, and users in nation
            // 1 with isOnline 1, 1 and 0 give the counts 2 and 0.
            val online = byCountry[country.id]?.count { it.isOnline == 1 } ?: 0
            texts.add(getString(R.string.explore_country_online, online))
        }
        // Before the first layout pass the row's width is 0, so the screen width is used instead.
        val width = if (cards.width > 0) cards.width else resources.displayMetrics.widthPixels
        // A new adapter replaces the old one on every rebuild.
        cards.adapter = RecommendCountryItemAdapter(requireContext(), countries, texts, byCountry, isVip, width)
    }

    override fun showNavTitleList(titles: List<CountryManager.Country>) {
        // The id-0 tab is dropped, since this page is itself the all-country list; the remaining
        // tabs become cards in the order given.
        countries = titles.filter { it.id != 0 }
        updateCountryCards()
    }

    override fun showRecommendList(recommendList: List<Any>, hasMore: Boolean, loadMore: Boolean) {
        finishLoading()
        // Load-more stays enabled only while the presenter reports a further page.
        refreshLayout?.setEnableLoadMore(hasMore)
        users = recommendList
        usersAdapter?.submitData(recommendList)
        updateCountryCards()
    }

    override fun showLoadError(e: LocaleException, loadMore: Boolean) {
        finishLoading()
    }

    override fun showVipInfo(vipInfo: VipManager.VipInfo) {
        // Rebuilds only when the flag actually changes, so the reload in onResume doesn't redraw
        // the row each time.
        if (vipInfo.isVip != isVip) {
            isVip = vipInfo.isVip
            updateCountryCards()
        }
    }

    /**
     * Left empty, like showFreeVideoAnchor: this page shows no free call.
     */
    override fun updateVipInfo(vipInfo: VipManager.VipInfo) {
    }

    override fun showFreeVideoAnchor(res: AnchorResponse?, winFreeVideoTimes: Int?, isDirectCall: Boolean) {
    }

    companion object {
        const val KEY_COUNTRY_ID = "country_id"
        const val KEY_IS_VIP = "is_vip"

        /**
         * The country id and VIP flag travel in the arguments bundle, so a recreated fragment
         * reads them back in initView.
         */
        fun newInstance(countryId: Int, isVip: Boolean): ExplorePagerListFragment {
            return ExplorePagerListFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_COUNTRY_ID, countryId)
                    putBoolean(KEY_IS_VIP, isVip)
                }
            }
        }
    }
}
