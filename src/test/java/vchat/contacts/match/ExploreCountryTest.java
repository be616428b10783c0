/*
 * Robolectric tests of explore by country. The first test drives the UI: it opens the explore tab
 * and finds the country's page fragment by its country_id argument. It then checks paging of 20
 * then 1 through the refresh layout and taps a user with a wall video. The second test uses
 * RecommendCountryPresenter with a Screen view that records each tab list it receives. It shows
 * how the user's own nation decides whether the "Global" tab (id 0) is included. The sign-out
 * after each test ends the host and logs out.
 */
package vchat.contacts.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.entity.AnchorResponse;
import vchat.common.entity.response.UserInfo;
import vchat.common.manager.CountryManager;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.contacts.match.contract.RecommendCountryContract;
import vchat.contacts.R;
import vchat.contacts.match.recommend.ExplorePagerListFragment;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/**
 * Job 14: explore by country — the tab of a country lists its users page by page, a user's wall
 * video opens the user video page; which tabs lead.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreCountryTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    @After
    public void signOut() {
        TestHost.end();
        UserManager.getInstance().logout();
    }

    /**
     * Records every tab list the presenter sends, one entry per call, and ignores all other
     * callbacks.
     */
    static class Screen implements RecommendCountryContract.View {
        final List<List<CountryManager.Country>> tabs = new ArrayList<>();

        @Override
        public void showRecommendList(List<Object> recommendList, boolean more, boolean isLoadMore) {
        }

        @Override
        public void showNavTitleList(List<CountryManager.Country> titles) {
            tabs.add(titles);
        }

        @Override
        public void showLoadError(LocaleException e, boolean isLoadMore) {
        }

        @Override
        public void updateVipInfo(VipManager.VipInfo vipInfo) {
        }

        @Override
        public void showVipInfo(VipManager.VipInfo vipInfo) {
        }

        @Override
        public void showFreeVideoAnchor(AnchorResponse res, Integer winFreeVideoTimes, boolean isDirectCall) {
        }

        @Override
        public void onExecStart(ExecPresenter.Exec<?> exec) {
        }

        @Override
        public void onExecEnd(ExecPresenter.Exec<?> exec) {
        }
    }

    /** The explore tab's page of a country, once it is made. */
    private static ExplorePagerListFragment countryPage(FragmentManager manager, int country) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof ExplorePagerListFragment && f.getView() != null
                    && f.requireArguments().getInt("country_id") == country) {
                return (ExplorePagerListFragment) f;
            }
            ExplorePagerListFragment inner = countryPage(f.getChildFragmentManager(), country);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Test
    public void aCountryTabListsItsUsersTwentyAPageAndLoadsTheLastOne() throws Exception {
        // Me plus 21 other users in country 5, and one user in country 6 who must not appear.
        int country = 5;
        State.User me = server.state.newUser();
        me.nation = country;
        State.User last = null;
        // The last user created is the newest, and it is listed first.
        for (int i = 0; i < 21; i++) {
            last = server.state.newUser();
            last.nation = country;
        }
        server.state.newUser().nation = 6;
        // the newest (first listed) has a video on the photo wall
        Map<String, Object> clip = new HashMap<>();
        // A type 1 wall entry, given a thumbnail and a file URL, is the video entry the first row
        // should mark.
        clip.put("type", 1);
        clip.put("thumbnail", "http://127.0.0.1/frame.png");
        clip.put("file", "http://127.0.0.1/clip.mp4");
        last.background.add(clip);
        TestHost.signIn(me);
        TestHost.launch();
        MainActivity home = TestHost.follow(MainActivity.class);
        TestHost.tap(home.findViewById(vchat.faceme.R.id.main_tab_explore));
        // the user's own country leads the tabs
        ExplorePagerListFragment[] page = {null};
        TestHost.waitFor(() -> (page[0] = countryPage(home.getSupportFragmentManager(), country)) != null);
        RecyclerView users = page[0].requireView().findViewById(R.id.explore_users);
        // The first page holds 20 of the 21 users.
        TestHost.waitFor(() -> users.getAdapter().getItemCount() == 20);

        SmartRefreshLayout more = page[0].requireView().findViewById(R.id.explore_refresh);
        // autoLoadMore returns true when a load starts. Idling one second runs its delayed steps,
        // and the 21st user arrives.
        assertTrue(more.autoLoadMore(0, 0, 1f, false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.waitFor(() -> users.getAdapter().getItemCount() == 21);
        // that was the last page
        assertFalse(more.autoLoadMore(0, 0, 1f, false));

        // the user with a video shows its mark, and a tap plays it on the user video page
        TestHost.waitFor(() -> users.findViewHolderForAdapterPosition(0) != null);
        // Position 0 is the newest user, the one with the wall video.
        View first = users.findViewHolderForAdapterPosition(0).itemView;
        // The video mark is visible for that row.
        assertEquals(View.VISIBLE, first.findViewById(R.id.recommend_video_frame).getVisibility());
        // Tapping the wall image opens the user video page.
        TestHost.tap(first.findViewById(R.id.recommend_user_bg));
        TestHost.follow(RecommendUserVideoActivity.class);
    }

    /**
     * Collects the country ids of a tab list in order.
     */
    private static List<Integer> ids(List<CountryManager.Country> tabs) {
        List<Integer> ids = new ArrayList<>();
        for (CountryManager.Country c : tabs) {
            ids.add(c.getId());
        }
        return ids;
    }

    @Test
    public void theGlobalTabLeadsUnlessTheUsersOwnCountryIsAmongTheTabs() throws Exception {
        State.User me = server.state.newUser();
        // The user is set up directly with nation 0 and a session token from the server, instead
        // of through TestHost.signIn.
        UserInfo info = new UserInfo();
        info.userId = me.user_id;
        info.nation = 0;
        info.token = server.state.openSession(me);
        UserManager.getInstance().updateUser(info);
        // Another user with nation 7 puts 7 among the listed countries.
        server.state.newUser().nation = 7;
        RecommendCountryPresenter presenter = new RecommendCountryPresenter();
        Screen screen = new Screen();
        presenter.attachView(screen);

        // a user without a listed country: "Global" first, then the countries of the other users
        presenter.loadNavTitleList();
        // The first load sends one tab list: "Global" with id 0 at its head, and 7 among the rest.
        TestHost.waitFor(() -> screen.tabs.size() == 1);
        assertEquals("Global", screen.tabs.get(0).get(0).getName());
        assertEquals(0, screen.tabs.get(0).get(0).getId());
        assertTrue(ids(screen.tabs.get(0)).contains(7));

        // the user's own country is among them: no Global tab
        UserManager.getInstance().getUser().nation = 7;
        // The user's nation is now 7, which is in the list, so the second load must drop id 0 but
        // still include 7.
        presenter.loadNavTitleList();
        TestHost.waitFor(() -> screen.tabs.size() == 2);
        assertFalse(ids(screen.tabs.get(1)).contains(0));
        assertTrue(ids(screen.tabs.get(1)).contains(7));
    }
}
