/*
 * Tests UserManager's self-info fetch and its logout against the local server. signedIn creates a
 * server user, opens a session for it and returns a UserInfo holding only the id and the token.
 * The test stores that with updateUser, and fetchSelfInfo then fills in the rest from the server.
 * A token the server never issued makes fetchSelfInfo throw a RestException with the server's
 * session error code.
 */
package vchat.common.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.kevin.core.http.net.exception.RestException;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.entity.response.UserInfo;
import vchat.faceme.TestHost;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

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
     * The returned UserInfo has no nickname, so a nickname seen later can only have come from the
     * server.
     */
    private static UserInfo signedIn(String nickname) {
        State.User user = server.state.newUser();
        user.nickname = nickname;
        UserInfo info = new UserInfo();
        info.userId = user.user_id;
        info.token = server.state.openSession(user);
        return info;
    }

    @Test
    public void selfInfoComesFromTheServerAndKeepsTheSession() {
        UserInfo info = signedIn("Mira");
        UserManager.getInstance().updateUser(info);

        UserManager.getInstance().fetchSelfInfo();

        assertEquals("Mira", UserManager.getInstance().getUser().nickname);
        // The fetched info must keep the token set locally.
        assertEquals(info.token, UserManager.getInstance().getUser().token);
        assertTrue(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void unknownSessionIsRefusedAndLogoutEndsTheSession() {
        UserInfo info = signedIn("Ola");
        // Replaces the valid token with one the server never opened.
        info.token = "not-a-session";
        UserManager.getInstance().updateUser(info);
        try {
            UserManager.getInstance().fetchSelfInfo();
            fail("an unknown session was accepted");
        } catch (RestException e) {
            assertEquals(LocalServer.ERR_SESSION, e.getCode());
        }

        // Logout still ends the local login after a failed fetch.
        UserManager.getInstance().logout();
        assertFalse(UserManager.getInstance().isLoggedIn());
    }
}
