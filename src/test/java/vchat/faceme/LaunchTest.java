package vchat.faceme;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.account.login.view.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestHost.server();
    }

    @Test
    public void launcherOpensLoginWhenNoUserIsLoggedIn() throws Exception {
        TestHost.launch();
        Intent[] next = new Intent[1];
        TestHost.waitFor(() -> (next[0] = TestHost.nextStarted()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
