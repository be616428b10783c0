package vchat.common.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import localserver.LocalServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.account.login.view.LoginActivity;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.UserManager;
import vchat.faceme.TestHost;

/** Job 46: the start offers an update only when the server's config names a newer version. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    @After
    public void cleanUp() {
        server.state.config.remove("version");
        UserManager.getInstance().logout();
    }

    private static void release(int versionCode) {
        Map<String, Object> version = new LinkedHashMap<>();
        version.put("version_code", versionCode);
        version.put("version_name", "9." + versionCode);
        version.put("title", "Version " + versionCode);
        version.put("info", "What is new");
        version.put("url", "https://example.invalid/app");
        server.state.config.put("version", version);
    }

    private static UpdateVersionDialog prompt(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof UpdateVersionDialog) {
                return (UpdateVersionDialog) f;
            }
        }
        return null;
    }

    @Test
    public void newerVersionIsOfferedAndTheSameVersionIsNot() throws Exception {
        // the app is version 1; the server names 2
        release(2);
        TestHost.launch();
        LoginActivity login = TestHost.follow(LoginActivity.class);
        TestHost.waitFor(() -> prompt(login) != null);
        assertEquals("Version 2", prompt(login).requireArguments().getString("title"));

        // the server names the app's own version: the config arrives, no prompt
        release(1);
        TestHost.launch();
        LoginActivity again = TestHost.follow(LoginActivity.class);
        TestHost.waitFor(() -> ConfigManager.getInstance().getConfig().version != null
                && ConfigManager.getInstance().getConfig().version.versionCode == 1);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(prompt(again) != null);
    }
}
