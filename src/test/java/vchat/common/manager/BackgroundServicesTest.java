/*
 * Checks that reaching home starts a heartbeat for a host and refreshes the user's own info from
 * the server. reachHome signs in, sets the local user type, renames the user on the server and
 * waits until UserManager holds the new name. The test reads lastHeartbeat and nickname straight
 * from the server's State.User objects.
 */
package vchat.common.manager;

import static org.junit.Assert.assertEquals;

import io.rong.imlib.RongIMClient;

import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.entity.response.UserInfo;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.PrivateChatTest;

/** Job 45: once home is reached, a host's heartbeat and the self-info refresh reach the server. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    private static void reachHome(State.User user, int userType) throws Exception {
        UserInfo info = TestHost.signIn(user);
        info.userType = userType;
        UserManager.getInstance().updateUser(info);
        // Renamed after sign-in, so the new name can reach UserManager only through a later
        // refresh from the server.
        user.nickname = user.nickname + " (renamed on the server)";
        TestHost.launch();
        TestHost.follow(MainActivity.class);
        TestHost.waitFor(() -> user.nickname.equals(UserManager.getInstance().getUser().nickname));
    }

    @Test
    public void hostsBeatAndEveryoneRefreshesSelfInfo() throws Exception {
        State.User host = PrivateChatTest.newUser("Hana");
        host.user_type = 1;
        reachHome(host, 1);
        // Host, type 1: the server records a heartbeat.
        TestHost.waitFor(() -> host.lastHeartbeat > 0);

        // The @After hook is called by hand so the second user signs in from a clean state.
        signOut();
        State.User user = PrivateChatTest.newUser("Udo");
        reachHome(user, 0);
        // User type 0: no heartbeat recorded by the time home has refreshed.
        assertEquals(0, user.lastHeartbeat);
    }
}
