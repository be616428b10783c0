/*
 * Robolectric test of the time-limited offer on the newbie list. It seeds three hosts with avatars
 * and signs in a new user. Then it pulls the newbie list to refresh and waits for the offer dialog
 * under that fragment's child manager. The test checks the offer shows one cover per host and that
 * its buy button opens the room pay dialog. The generic find helper searches nested fragment
 * managers for a fragment whose view exists.
 */
package vchat.contacts.lure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import io.rong.imlib.RongIMClient;

import java.time.Duration;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.manager.UserManager;
import vchat.common.widget.dialog.RoomPayListDialog;
import vchat.contacts.R;
import vchat.contacts.main.NewbieFragment;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.PrivateChatTest;

/** Job 40: pulling the newbie list brings the time-limited offer, whose button offers its product. */
@RunWith(RobolectricTestRunner.class)
public class LureOfferTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The same server goes into both this field and PrivateChatTest's, whose newUser the test
        // uses.
        server = PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    /** The first fragment of type found under manager, with its view made. */
    private static <F extends Fragment> F find(FragmentManager manager, Class<F> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
            F inner = find(f.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Test
    public void pullingTheNewbieListShowsTheOffer() throws Exception {
        // Three hosts with sex 2 and avatar URLs on the local server; the offer later shows three
        // covers.
        for (int i = 0; i < 3; i++) {
            State.User host = PrivateChatTest.newUser("Host" + i);
            host.sex = 2;
            host.avatar = server.baseUrl + "/avatar" + host.user_id + ".png";
        }
        TestHost.signIn(PrivateChatTest.newUser("Ada"));
        TestHost.launch();
        MainActivity home = TestHost.follow(MainActivity.class);
        NewbieFragment[] list = new NewbieFragment[1];
        TestHost.waitFor(() -> (list[0] = find(home.getSupportFragmentManager(), NewbieFragment.class)) != null);

        // the user pulls the list down once its first load is done
        SmartRefreshLayout pull = list[0].getView().findViewById(R.id.refreshlayout);
        // Retries until autoRefresh returns true, which is when the layout accepts the pull after
        // its first load.
        TestHost.waitFor(pull::autoRefresh);
        // Advances the main looper's clock by one second so the delayed refresh steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LureDialog[] offer = new LureDialog[1];
        TestHost.waitFor(() -> (offer[0] = find(list[0].getChildFragmentManager(), LureDialog.class)) != null);
        // One cover per seeded host, so three.
        assertEquals(3, ((ViewGroup) offer[0].requireView().findViewById(R.id.lure_covers)).getChildCount());

        TestHost.tap(offer[0].requireView().findViewById(R.id.lure_buy));
        // The pay dialog is looked for under the list fragment's child manager, where the offer
        // also lives.
        TestHost.waitFor(() -> find(list[0].getChildFragmentManager(), RoomPayListDialog.class) != null);
    }
}
