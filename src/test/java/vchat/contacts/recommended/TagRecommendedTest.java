package vchat.contacts.recommended;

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

import vchat.common.entity.RecommendCategory;
import vchat.common.entity.RecommendUser;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ExecPresenter;
import vchat.contacts.recommended.contract.TagRecommendedContract;
import vchat.faceme.TestHost;

/** Job 12: the users recommended for an interest tag, page by page. */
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

    /** What the screen was shown: each showUsers call (refresh flag, user ids). */
    static class Screen implements TagRecommendedContract.View {
        final List<Boolean> refreshes = new ArrayList<>();
        final List<List<Long>> shown = new ArrayList<>();

        @Override
        public void showUsers(boolean isRefresh, ArrayList<RecommendUser> users) {
            List<Long> ids = new ArrayList<>();
            for (RecommendUser u : users) {
                ids.add(u.getUserId());
            }
            refreshes.add(isRefresh);
            shown.add(ids);
        }

        @Override
        public void finishRefresh() {
        }

        @Override
        public void onExecStart(ExecPresenter.Exec<?> exec) {
        }

        @Override
        public void onExecEnd(ExecPresenter.Exec<?> exec) {
        }
    }

    private static void logIn() {
        State.User me = server.state.newUser();
        me.nickname = "Tagger";
        TestHost.signIn(me);
    }

    @Test
    public void aTagListsItsUsersTwentyAPageAndLoadMoreGivesTheNextPage() throws Exception {
        logIn();
        int tag = 912;
        List<Long> tagged = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            State.User u = server.state.newUser();
            u.user_interests.add(tag);
            tagged.add(u.user_id);
        }
        State.User other = server.state.newUser();
        other.user_interests.add(913);
        tagged.sort(java.util.Comparator.reverseOrder());

        TagRecommendedPresenter presenter = new TagRecommendedPresenter();
        Screen screen = new Screen();
        presenter.attachView(screen);
        RecommendCategory category = new RecommendCategory(tag, "tag");

        presenter.selectTag(true, category);
        TestHost.waitFor(() -> screen.shown.size() == 1);
        assertTrue(screen.refreshes.get(0));
        assertEquals(tagged.subList(0, 20), screen.shown.get(0));

        presenter.selectTag(false, category);
        TestHost.waitFor(() -> screen.shown.size() == 2);
        assertFalse(screen.refreshes.get(1));
        assertEquals(tagged.subList(20, 21), screen.shown.get(1));

        // a refresh starts again from the first page
        presenter.selectTag(true, category);
        TestHost.waitFor(() -> screen.shown.size() == 3);
        assertEquals(tagged.subList(0, 20), screen.shown.get(2));
    }
}
