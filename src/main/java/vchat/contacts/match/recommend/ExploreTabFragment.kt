/*
 * Shows a tab bar and a swipeable pager with one list page per country from the presenter, and
 * sends non-VIP users to an upsell screen when they reach any page after the first. initView
 * starts with a single placeholder page, registers with EventBus and PagerManager, and asks the
 * presenter for titles. showNavTitleList then rebuilds the adapter and the custom tab views from
 * the returned list. VIP state is reloaded on resume, lazy load, VIP change events, ended free
 * calls and PagerManager refreshes, and it feeds the free-call view rcv. Free-call offers arrive
 * through showFreeVideoAnchor, which records the callee that updateVipInfo calls and that
 * cutVideoEvent matches.
 */
package vchat.contacts.match.recommend

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.innotech.deercommon.utils.StatusBarUtil
import com.kevin.core.app.AppManager
import com.kevin.core.utils.DensityUtil
import com.kevin.core.utils.LogUtil

import kotlinx.android.synthetic.main.fragment_recommend_tab_layout.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import vchat.common.analytics.Analytics
import vchat.common.call.CallPresenter
import vchat.common.entity.AnchorResponse
import vchat.common.event.VideoCallEndEvent
import vchat.common.manager.CountryManager
import vchat.common.manager.UserManager
import vchat.common.manager.VipChangeEvent
import vchat.common.manager.VipManager
import vchat.common.mvp.ForegroundFragment
import vchat.common.mvp.LocaleException
import vchat.common.singleClick
import vchat.common.widget.CommonToast
import vchat.common.widget.dialog.VipBonusDialog
import vchat.contacts.R
import vchat.contacts.match.RecommendCountryPresenter
import vchat.contacts.match.contract.RecommendCountryContract

/**
 * explore界面的Tab页面切换的fragment
 */
class ExploreTabFragment : ForegroundFragment<RecommendCountryPresenter>(), RecommendCountryContract.View {

    /**
     * Created only for non-direct free-call offers in showFreeVideoAnchor; if it exists,
     * updateVipInfo pushes the new free minutes into it.
     */
    private var bonusDialog: VipBonusDialog? = null
    /**
     * Uid of the anchor chosen in showFreeVideoAnchor, 0 until then; updateVipInfo calls this uid
     * and cutVideoEvent only reacts to call-end events for it.
     */
    private var calleeUid: Long = 0

    private var tabLayout: TabLayout? = null
    /**
     * Only ever switched to true, in showVipInfo, so a later non-VIP response does not turn it
     * back off.
     */
    var isVip = false
        private set
    /**
     * Starts with the placeholder added in initView and is replaced wholesale by showNavTitleList;
     * its indices line up with tab and page positions.
     */
    var countries = mutableListOf<CountryManager.Country>()
        private set
    /**
     * Registered with PagerManager in initView and removed in onDestroyView, so while the view
     * exists a notifyListeners call reloads both VIP state and the country list.
     */
    private val observerListener = object : RefreshListener {
        override fun onRefresh() {
            presenter.loadVipInfo()
            presenter.loadNavTitleList()
        }
    }


    private fun setupTabListeners() {
        tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tapping a tab moves the pager, so taps and swipes both pass through the page
                // gate in onPageSelected.
                view_pager.currentItem = tab.position
                updateTabStyles(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                updateTabStyles(tab.position)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(https: Int, v: Float, ht: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            // Every position above 0 is gated: a non-VIP user landing on page 2 is sent to
            // BecomeVipActivity with request code 1112, and onActivityResult handles the result.
            // While only the placeholder page exists, position never exceeds 0.
            override fun onPageSelected(position: Int) {
               if(countries.isNotEmpty()){
                   if(position>0){
                       if (!isVip) {
                           LogUtil.debug("mark --->", "onPageChanged  === dialog")
                           val intent = Intent(context, BecomeVipActivity::class.java)
                           startActivityForResult(intent, 1112)
                       }
                   }
               }
            }


        })
    }

    /**
     * Walks every country index so all tabs are restyled, not just the tab that changed; getTabAt
     * returning null skips tabs the layout does not have.
     */
    private fun updateTabStyles(position: Int) {
        countries.forEachIndexed { index, country ->
            if (index == position) {
                tab_layout.getTabAt(position)?.let { styleTab(it, true) }
            } else {
                tab_layout.getTabAt(index)?.let { styleTab(it, false) }
            }
        }
    }

    /**
     * Builds a fresh adapter on each call; every page is created with the country id and the isVip
     * value current at that moment, so a later VIP change does not reach pages already built.
     */
    private fun setupPagerAdapter(countryList: List<CountryManager.Country>) {
        val pagerAdapter = MyPagerAdapter(childFragmentManager)
        countryList.forEachIndexed { index, country ->
            pagerAdapter.addPage(
                ExplorePagerListFragment.newInstance(country.id, isVip),
                countryList[index].name
            )
        }
        view_pager.adapter = pagerAdapter
    }

    /**
     * Only tabs whose custom view holds tab_item_tv, as made by createTabView, are changed.
     * Selected tabs get bold 16sp dark text and the rest normal 14sp grey text, and both copy the
     * tab title into that label.
     */
    private fun styleTab(tab: TabLayout.Tab?, isSelected: Boolean) {
        if (tab == null) return
        if (isSelected) {
            val textView = tab.customView?.findViewById<TextView>(R.id.tab_item_tv)
            textView?.isSelected = true
            textView?.typeface = Typeface.defaultFromStyle(Typeface.BOLD) // 设置为粗体
            textView?.textSize = 16f
            textView?.setTextColor(resources.getColor(R.color.common_color_212121))
            textView?.text = tab.text
        } else {
            val textView = tab.customView?.findViewById<TextView>(R.id.tab_item_tv)
            textView?.typeface = Typeface.defaultFromStyle(Typeface.NORMAL) // 设置为普通样式
            textView?.textSize = 14f
            textView?.isSelected = false
            textView?.setTextColor(resources.getColor(R.color.common_color_999999))

            textView?.text = tab.text
        }
    }


    override fun getLayoutId(): Int
        = R.layout.fragment_recommend_tab_layout

    /**
     * Adds a VIP reload on top of the base lazy-load logic, but only while the fragment is visible
     * to the user.
     */
    override fun tryLazyLoad() {
        super.tryLazyLoad()
        if (isUserVisible) {
            presenter?.loadVipInfo()
            LogUtil.info("pader", "===== ex setUserVisibleHint")
        }
    }

    /**
     * EventBus and PagerManager registrations made here are undone in onDestroyView, and the tab
     * listeners are attached before any adapter is set.
     */
    override fun initView(rootView: View?) {
        rootView.let {
            val countryRootView = country_root_view
            if (countryRootView != null) {
                countryRootView.setPadding(
                    0,
                    StatusBarUtil.getStatusBarHeight(context),
                    0,
                    DensityUtil.dip2px(context, 56f)
                )
            }
            // Nullable handle used by showNavTitleList; the synthetic tab_layout used elsewhere
            // resolves to the same view id.
            this.tabLayout = rootView?.findViewById(R.id.tab_layout)
        }

        EventBus.getDefault().register(this)

        presenter.loadNavTitleList()
        setupTabListeners()

        // For MCN users the free-call view keeps its layout visibility; for everyone else it is
        // shown.
        if (!UserManager.getInstance().user.isMcnUser) {
            rcv.visibility = View.VISIBLE
        }

        PagerManager.instance.addListener(observerListener)

        // Placeholder with id 0 and an empty name, so the pager has one page until
        // showNavTitleList delivers real countries.
        countries.add(CountryManager.Country(0, "", "", "", "", 0))
        setupPagerAdapter(countries)
        view_pager.currentItem = 0

    }

    override fun onCreateExtendPresenters() {
        super.onCreateExtendPresenters()
        // Supplies the CallPresenter that updateVipInfo fetches through getExtendPresenter to
        // place calls.
        registerExtendPresenter(CallPresenter())
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun cutVideoEvent(event: VideoCallEndEvent) {
        LogUtil.info("cutVideoEvent", "event.uid=${event.uid}" + "- calleeUid=${calleeUid}")
        // Only a free call to the anchor stored in calleeUid counts; it triggers a VIP reload to
        // refresh the free minutes and shows the free description.
        if (event.isFreeCall && event.uid == calleeUid) {
            presenter.loadVipInfo()
            rcv?.showFreeDescription()
        }
    }



    /**
     * Each response updates rcv with the remaining free minutes and rebinds its free button, so a
     * click always requests with the latest count.
     */
    override fun showVipInfo(vipInfo: VipManager.VipInfo) {
        if (vipInfo.isVip) {
            isVip = vipInfo.isVip
        }
        rcv?.setData(vipInfo.freeVideoTimes)
        rcv?.getFreeView()?.singleClick {
            Analytics.instance.trackClick("192")
            presenter.loadFreeVideoMcn(vipInfo.freeVideoTimes, true)
        }

    }


    /**
     * 免费试聊获取成功
     */
    override fun updateVipInfo(vipInfo: VipManager.VipInfo) {
        bonusDialog?.let {
            it.setFreeMinutes(vipInfo.freeVideoTimes)
        }
        // A positive free-minute count places the call to calleeUid with arguments 1 and "7"; zero
        // or less uses 0 and "11".
        if (vipInfo.freeVideoTimes > 0) {
            (getExtendPresenter(CallPresenter::class.java) as CallPresenter).callVideoByUid(
                calleeUid,
                false,
                1,
                null,
                "7"
            )
        } else {
            (getExtendPresenter(CallPresenter::class.java) as CallPresenter).callVideoByUid(
                calleeUid,
                false,
                0,
                null,
                "11"
            )
        }
        rcv?.setData(vipInfo.freeVideoTimes)
    }

    override fun showLoadError(e: LocaleException, loadMore: Boolean) {
    }
    /**
     * Only request 1112 from the page gate is handled. If BecomeVipActivity returns RESULT_OK with
     * become_vip_back equal to 1, the pager goes back to the first page; any other result leaves
     * the user on the gated page.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1112 -> {
                    val becomeVipBack = data?.getIntExtra("become_vip_back", 0)
                    if (becomeVipBack == 1) {
                        view_pager.currentItem = 0

                    }
                }

            }
        }
    }
    /**
     * Keeps fragments and titles in parallel lists filled together by addPage, so one position
     * indexes both; a null FragmentManager fails at construction on the non-null assertion.
     */
    class MyPagerAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm!!) {
        private val fragments = mutableListOf<Fragment>()
        private val titles = mutableListOf<String>()

        fun addPage(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        // The pager finds a page's fragment by this id; one per page instance keeps a rebuilt
        // adapter from reusing the placeholder page as its first country.
        override fun getItemId(position: Int): Long {
            return System.identityHashCode(fragments[position]).toLong()
        }
    }

    override fun showRecommendList(recommendList: List<Any>, hasMore: Boolean, loadMore: Boolean) {

    }

    /**
     * Undoes the registrations from initView, so the long-lived PagerManager and EventBus no
     * longer call into this fragment after its view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        PagerManager.instance.removeListener(observerListener)
        EventBus.getDefault().unregister(this)
    }
    override fun onResume() {
        super.onResume()
        // VIP state is reloaded on every resume, which includes coming back from
        // BecomeVipActivity.
        presenter.loadVipInfo()
        LogUtil.info("pader", "=explo onResume")
    }

    override fun createPresenter(): RecommendCountryPresenter {
        return RecommendCountryPresenter()
    }

    override fun showFreeVideoAnchor(res: AnchorResponse?, free_video_times: Int?, isDeriectCall: Boolean) {
        // Does nothing without mcn_info or without a current activity. A direct call stores the
        // anchor and refreshes VIP info at once; otherwise the bonus dialog waits for its click to
        // do the same.
        res?.mcn_info?.let { mcnInfo ->
            if (AppManager.getAppManager().currentActivity() == null) return@let
            if (isDeriectCall) {
                calleeUid = mcnInfo.userId
                presenter.refreshVipInfo()
            } else {
                bonusDialog = VipBonusDialog(
                    AppManager.getAppManager().currentActivity(),
                    View.OnClickListener {
                        calleeUid = mcnInfo.userId
                        presenter.refreshVipInfo()

                    }
                )
                bonusDialog?.toastShow = object : VipBonusDialog.ToastShow { override fun onShow() {
                    // The toast appears only when some other activity is in front of the one that
                    // hosts this fragment.
                    if (activity != AppManager.getAppManager().currentActivity()) {
                        CommonToast.show("You can start free call on the home page!")
                    }

                } }
                // The dialog is shown only while isHidden reports true, but its free minutes are
                // set in either case.
                if (bonusDialog?.isHidden == true) bonusDialog?.show()
                bonusDialog?.setFreeMinutes(free_video_times)


            }
        }
    }

    override fun showNavTitleList(countryList: MutableList<CountryManager.Country>) {

        // Assigned before createTabView runs, because createTabView reads the tab names from
        // countries. An empty list empties countries but leaves the placeholder pager in place.
        countries = countryList
        if(countryList.isNotEmpty()){
            setupPagerAdapter(countryList)

            tabLayout?.setupWithViewPager(view_pager)

            for (i in countryList.indices) {
                tabLayout?.getTabAt(i)?.customView = createTabView(i)
            }

            // After setupWithViewPager, styles whichever tab TabLayout reports as selected and
            // moves the pager to match it.
            tabLayout?.selectedTabPosition?.let {
                updateTabStyles(it)

                view_pager.currentItem = it
            }
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun vipChange(event: VipChangeEvent) {
        LogUtil.verbose("mira_vipchange", "充值成功")
        presenter.loadVipInfo()
        val vipInfo = event.info
        // Only positive free minutes for non-MCN users lead to action: the free button is always
        // rebound, and an auto-call event also requests a free anchor right away with false.
        if (vipInfo.freeVideoTimes > 0) {
            if (event.isAutoCall) {
                if(!UserManager.getInstance().user.isMcnUser){
                    rcv?.getFreeView()?.singleClick {
                        Analytics.instance.trackClick("192")
                        presenter.loadFreeVideoMcn(vipInfo.freeVideoTimes, true)
                    }
                    presenter.loadFreeVideoMcn(vipInfo.freeVideoTimes, false)
                }
            } else {
                if(!UserManager.getInstance().user.isMcnUser){
                    rcv?.getFreeView()?.singleClick {
                        Analytics.instance.trackClick("192")
                        presenter.loadFreeVideoMcn(vipInfo.freeVideoTimes, true)
                    }
                }
            }
        }

    }

    /**
     * Reads countries[i], so countries must already hold the list whose indices match the tabs.
     */
    private fun createTabView(i: Int): View {
        val inflater = LayoutInflater.from(context)
        val tabView = inflater.inflate(R.layout.view_tab_item, null)
        val textView = tabView.findViewById<View>(R.id.tab_item_tv) as TextView
        textView.text = countries[i].name
        return tabView
    }
}
