package vchat.contacts.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.entity.AnchorResponse;
import vchat.common.entity.OnlineUsers;
import vchat.common.entity.response.UserInfo;
import vchat.common.manager.CountryManager;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.contacts.match.contract.RecommendCountryContract;
import vchat.faceme.TestHost;

/** Job 14: explore by country — one country's users, page by page. */
@RunWith(RobolectricTestRunner.class)
public class ExploreCountryTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    @After
    public void signOut() {
        UserManager.getInstance().logout();
    }

    static class Screen implements RecommendCountryContract.View {
        final List<List<CountryManager.Country>> tabs = new ArrayList<>();
        final List<List<Long>> lists = new ArrayList<>();
        final List<Boolean> hasMore = new ArrayList<>();
        final List<Boolean> loadMore = new ArrayList<>();

        @Override
        public void showRecommendList(List<Object> recommendList, boolean more, boolean isLoadMore) {
            List<Long> ids = new ArrayList<>();
            for (Object o : recommendList) {
                ids.add(((OnlineUsers) o).getUserId());
            }
            lists.add(ids);
            hasMore.add(more);
            loadMore.add(isLoadMore);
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

    @Test
    public void aCountryListsOnlyItsUsersAndTheNextPageIsAddedToThem() throws Exception {
        State.User me = server.state.newUser();
        TestHost.signIn(me);
        int country = 914;
        List<Long> locals = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            State.User u = server.state.newUser();
            u.nation = country;
            locals.add(u.user_id);
        }
        server.state.newUser().nation = 915;
        locals.sort(java.util.Comparator.reverseOrder());

        RecommendCountryPresenter presenter = new RecommendCountryPresenter();
        Screen screen = new Screen();
        presenter.attachView(screen);

        presenter.refreshCountryList(country);
        TestHost.waitFor(() -> screen.lists.size() == 1);
        assertEquals(locals.subList(0, 20), screen.lists.get(0));
        assertTrue(screen.hasMore.get(0));
        assertFalse(screen.loadMore.get(0));

        presenter.loadNextCountryPage(country);
        TestHost.waitFor(() -> screen.lists.size() == 2);
        assertEquals(locals, screen.lists.get(1));
        assertFalse(screen.hasMore.get(1));
        assertTrue(screen.loadMore.get(1));
    }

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
        UserInfo info = new UserInfo();
        info.userId = me.user_id;
        info.nation = 0;
        info.token = server.state.openSession(me);
        UserManager.getInstance().updateUser(info);
        server.state.newUser().nation = 7;
        RecommendCountryPresenter presenter = new RecommendCountryPresenter();
        Screen screen = new Screen();
        presenter.attachView(screen);

        // a user without a listed country: "Global" first, then the countries of the other users
        presenter.loadNavTitleList();
        TestHost.waitFor(() -> screen.tabs.size() == 1);
        assertEquals("Global", screen.tabs.get(0).get(0).getName());
        assertEquals(0, screen.tabs.get(0).get(0).getId());
        assertTrue(ids(screen.tabs.get(0)).contains(7));

        // the user's own country is among them: no Global tab
        UserManager.getInstance().getUser().nation = 7;
        presenter.loadNavTitleList();
        TestHost.waitFor(() -> screen.tabs.size() == 2);
        assertFalse(ids(screen.tabs.get(1)).contains(0));
        assertTrue(ids(screen.tabs.get(1)).contains(7));
    }
}
