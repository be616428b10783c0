/*
 * Seeds 21 users with one interest tag and one user with the next tag, then opens the recommend
 * tab. It checks that the tag's page shows the 20 highest ids and, after a load-more, all 21. The
 * expected list is sorted by id, descending, before any comparison. page[0] is fetched inside
 * waitFor because the pager makes pages on demand, and the main looper is advanced by clock time
 * so that delayed requests run.
 */
package vchat.contacts.recommended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.entity.RecommendUser;
import vchat.common.manager.UserManager;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/** Job 12: the home's recommend tab: a tab per interest tag lists the users of that tag, page by page. */
@RunWith(RobolectricTestRunner.class)
public class TagRecommendedTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    @After
    public void signOut() {
        UserManager.getInstance().logout();
    }

    /**
     * Keeps list order, so assertEquals compares the order as well as the members.
     */
    private static List<Long> ids(List<RecommendUser> users) {
        List<Long> ids = new ArrayList<>();
        for (RecommendUser u : users) {
            ids.add(u.getUserId());
        }
        return ids;
    }

    @Test
    public void aTagTabListsItsUsersTwentyAPageAndLoadMoreGivesTheNextPage() throws Exception {
        State.User me = server.state.newUser();
        me.nickname = "Tagger";
        TestHost.signIn(me);
        // the config's third interest: its tab comes after the fixed first tab and two others
        int tag = 3;
        List<Long> tagged = new ArrayList<>();
        // One more than a page of 20, so the second page holds exactly one user.
        for (int i = 0; i < 21; i++) {
            State.User u = server.state.newUser();
            u.user_interests.add(tag);
            tagged.add(u.user_id);
        }
        // A user with only the next tag; if it showed on this page the final list would not equal
        // tagged.
        server.state.newUser().user_interests.add(tag + 1);
        // The page is expected in descending id order, so the expected list is sorted the same
        // way.
        tagged.sort(java.util.Comparator.reverseOrder());

        MainActivity home = TestHost.startHome();
        TestHost.tap(home.findViewById(vchat.faceme.R.id.main_tab_recommend));
        TagRcmdBaseFragment tabs = (TagRcmdBaseFragment) home.getSupportFragmentManager()
                .findFragmentByTag("main_tab_" + MainActivity.TAB_RECOMMEND);
        // the fixed first tab, then one per interest of the config
        TestHost.waitFor(() -> tabs.viewPager.getAdapter().getCount() == 11);
        // Tab index 3 and pager page 3 are the same tag, since both count from the fixed first tab
        // at 0.
        TestHost.tap(tabs.tabLayout.getTabAt(tag));
        TagRecommendFragment[] page = {null};
        // the page asks for its first page a moment after it is made
        TestHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (page[0] = (TagRecommendFragment) tabs.pagerAdapter.getPage(tag)) != null
                    && page[0].adapter.getData().size() == 20;
        });
        // With 21 tagged users, the first page is the 20 highest ids.
        assertEquals(tagged.subList(0, 20), ids(page[0].adapter.getData()));

        // Calls the refresh layout's load-more directly instead of scrolling; true means it
        // started.
        assertTrue(page[0].refreshLayout.autoLoadMore(0, 0, 1f, false));
        // Advances one second of looper time so the load-more's delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.waitFor(() -> page[0].adapter.getData().size() == 21);
        // All 21 ids: the first page followed by the lowest id.
        assertEquals(tagged, ids(page[0].adapter.getData()));
    }
}
