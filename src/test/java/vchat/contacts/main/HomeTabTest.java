/*
 * Robolectric tests of the home tab's newbie list, backed by users created on the local server.
 * homeOf signs in a user, launches the app and returns the newbie fragment once its view exists.
 * shown reads the user ids straight from the list adapter's data. The filter test sets the shared
 * filter LiveData and waits for the list to narrow. The ad test keeps pulling to refresh until a
 * native ad row appears, then lays the list out to inspect it. The sign-out after each test resets
 * the filter, so a narrowed filter does not carry into the next test.
 */
package vchat.contacts.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.ad.AdapterViewContentView;
import vchat.common.manager.DayCountManager;
import vchat.common.manager.UserManager;
import vchat.common.mvp.StorageContext;
import vchat.common.provider.StorageProvider;
import vchat.contacts.main.filter.Filter;
import vchat.contacts.main.filter.FilterKt;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/**
 * Job 11: the home tab of a logged-in user lists the server's users, and its filter narrows them.
 * Job 38: the newbie list's native ad, past the day's free refreshes.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    @After
    public void signOut() {
        TestHost.end();
        // Resets the shared filter to a default Filter, since the first test leaves a narrowed one
        // set.
        FilterKt.filterLiveData().setValue(new Filter());
        UserManager.getInstance().logout();
    }

    /**
     * Depth-first search of nested fragment managers. Unlike homeOf's wait, it does not require
     * the fragment's view.
     */
    private static NewbieFragment newbieList(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof NewbieFragment) {
                return (NewbieFragment) f;
            }
            NewbieFragment inner = newbieList(f.getChildFragmentManager());
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The ids of the user rows the list shows. */
    private static List<Long> shown(NewbieFragment fragment) {
        // Only rows with a user item are counted; rows without one, such as ads, are skipped.
        List<Long> ids = new ArrayList<>();
        RecyclerView list = fragment.getView().findViewById(vchat.contacts.R.id.recycler_view);
        for (Object o : ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData()) {
            MainChildContract.Item item = (MainChildContract.Item) o;
            if (item.getUserItem() != null) {
                ids.add(item.getUserItem().getUser().getUserId());
            }
        }
        return ids;
    }

    /** The man signed in on the home screen: its newbie list, once on screen. */
    private static NewbieFragment homeOf(State.User me) throws Exception {
        // The signed-in user is always a man (sex 1) named "Home", set before signing in.
        me.nickname = "Home";
        me.sex = 1;
        TestHost.signIn(me);
        TestHost.launch();
        FragmentActivity home = TestHost.follow(MainActivity.class);
        NewbieFragment[] list = new NewbieFragment[1];
        // Waits for both the fragment and its view, since the helpers read the view's recycler.
        TestHost.waitFor(() -> (list[0] = newbieList(home.getSupportFragmentManager())) != null && list[0].getView() != null);
        return list[0];
    }

    @Test
    public void homeListsTheServersUsersAndTheFilterKeepsTheMatchingOnes() throws Exception {
        State.User woman = server.state.newUser();
        woman.sex = 2;
        // Woman and man share nation 916, and elsewhere has 917, so the filter below can separate
        // them.
        woman.nation = 916;
        State.User man = server.state.newUser();
        man.sex = 1;
        man.nation = 916;
        State.User elsewhere = server.state.newUser();
        elsewhere.sex = 2;
        elsewhere.nation = 917;
        State.User me = server.state.newUser();
        NewbieFragment[] list = {homeOf(me)};
        // Waits on the man's row as the sign that the first load is done.
        TestHost.waitFor(() -> shown(list[0]).contains(man.user_id));
        List<Long> all = shown(list[0]);
        assertTrue(all.contains(woman.user_id) && all.contains(elsewhere.user_id));
        // The signed-in user never lists themselves.
        assertTrue(!all.contains(me.user_id));

        HashSet<Integer> countries = new HashSet<>();
        countries.add(916);
        // With these values, only the woman stays: the man drops out on sex, and elsewhere drops
        // out on nation 917.
        FilterKt.filterLiveData().setValue(new Filter(2, 18, 60, countries));

        TestHost.waitFor(() -> !shown(list[0]).contains(man.user_id));
        assertEquals(java.util.Collections.singletonList(woman.user_id), shown(list[0]));
    }

    @Test
    public void pastTheFreeRefreshesTheNewbieListShowsANativeAdAtItsPosition() throws Exception {
        // Three women, so the list has rows to load on every refresh.
        for (int i = 0; i < 3; i++) {
            server.state.newUser().sex = 2;
        }
        State.User me = server.state.newUser();
        NewbieFragment[] list = {homeOf(me)};
        TestHost.waitFor(() -> !shown(list[0]).isEmpty());
        // Per-user storage, where the day's refresh count is kept.
        StorageContext storage = StorageProvider.getInstance().getStorageContext(me.user_id);
        BaseQuickAdapter<?, ?> rows = (BaseQuickAdapter<?, ?>) ((RecyclerView) list[0].getView()
                .findViewById(vchat.contacts.R.id.recycler_view)).getAdapter();
        SmartRefreshLayout refresh = list[0].getView().findViewById(vchat.contacts.R.id.refreshlayout);
        // pulled until the ad shows as the second row (the host's clock moves past the layout's
        // rebound only when told)
        TestHost.waitFor(() -> {
            // the rows under the list's header, by type
            List<Integer> types = new ArrayList<>();
            // Rows of type 0 are skipped, so type 3 at index 1 means the ad is the second row
            // under the header.
            for (Object row : rows.getData()) {
                if (((MainChildContract.Item) row).getType() != 0) {
                    types.add(((MainChildContract.Item) row).getType());
                }
            }
            if (types.contains(3)) {
                assertEquals(1, types.indexOf(3));
                return true;
            }
            // No ad yet, so the test pulls again and advances the clock one second so the
            // refresh's rebound finishes.
            refresh.autoRefresh();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return false;
        });
        // not within the day's free refresh, and only once one was loaded on the refresh before
        assertTrue(DayCountManager.getInstance().getCount("newbie_get", storage) >= 3);
        // the ad row shows its ad
        RecyclerView view = list[0].getView().findViewById(vchat.contacts.R.id.recycler_view);
        TextView[] ad = new TextView[1];
        TestHost.waitFor(() -> {
            view.measure(0, 0);
            // A fixed 1080 by 1920 layout makes the recycler create its row views.
            view.layout(0, 0, 1080, 1920);
            for (int i = 0; i < view.getChildCount(); i++) {
                View row = view.getChildAt(i);
                // An ad row is an AdapterViewContentView holding exactly one child, which is taken
                // as the ad's text.
                if (row instanceof AdapterViewContentView && ((ViewGroup) row).getChildCount() == 1) {
                    ad[0] = (TextView) ((ViewGroup) row).getChildAt(0);
                }
            }
            return ad[0] != null;
        });
        assertEquals("Ad", ad[0].getText().toString());
        // A positive height shows the ad text is laid out and not collapsed.
        assertTrue(ad[0].getHeight() > 0);
    }
}
