/*
 * Checks that the home screen offers an update only when the server's config names a newer
 * version. home puts a version entry into the server's config map, signs in, launches, and waits
 * until ConfigManager holds that version code. prompt looks among the main screen's fragments for
 * an UpdateVersionDialog that has a view. The test expects no prompt for version 1, then a prompt
 * for version 2. It checks that the prompt is laid out as a card with a background, less than half
 * the window tall and centred vertically. Tapping its update button must start a view intent for
 * the configured URL.
 */
package vchat.common.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import io.rong.imlib.RongIMClient;

import localserver.LocalServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.R;
import vchat.common.entity.response.ConfigInfo;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.UserManager;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.PrivateChatTest;

/** Job 46: the home screen offers the update the server's settings name when it is newer. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The chained assignment stores the server both here and in PrivateChatTest's static
        // field.
        server = PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        // The version entry is removed so that no later sign-in sees a pending update.
        server.state.config.remove("version");
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    private static MainActivity home(int versionCode) throws Exception {
        Map<String, Object> version = new HashMap<>();
        version.put("version_code", versionCode);
        version.put("title", "Version " + versionCode);
        // The download URL is built from the version code, so the intent opened by the tap can be
        // matched to the version.
        version.put("url", "https://example.org/app" + versionCode);
        server.state.config.put("version", version);
        TestHost.signIn(PrivateChatTest.newUser("Ada"));
        TestHost.launch();
        MainActivity main = TestHost.follow(MainActivity.class);
        // The wait ends only once the app's fetched config carries this exact code, so the
        // decision about the prompt has had its input.
        TestHost.waitFor(() -> {
            ConfigInfo.Version v = ConfigManager.getInstance().getConfig().version;
            return v != null && v.versionCode == versionCode;
        });
        return main;
    }

    private static UpdateVersionDialog prompt(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Requiring a view skips dialogs that are added but not currently shown.
            if (f instanceof UpdateVersionDialog && f.getView() != null) {
                return (UpdateVersionDialog) f;
            }
        }
        return null;
    }

    @Test
    public void onlyANewerVersionIsOfferedAndItsButtonOpensTheDownload() throws Exception {
        // Version code 1 must not bring up a prompt.
        assertNull("this app's own version", prompt(home(1)));
        // Signing out lets the next home call sign in again and fetch the changed config.
        UserManager.getInstance().logout();

        MainActivity main = home(2);
        TestHost.waitFor(() -> prompt(main) != null);
        // Drains every intent queued so far, so that the read after the tap returns the download
        // intent.
        while (TestHost.nextStarted() != null) {
            // what the home screen opened is not this job's concern
        }
        // a card on its own background in the middle of the window, over whatever screen is open
        View card = (View) prompt(main).requireView().findViewById(R.id.tv_update).getParent();
        // The height stays 0 until layout has run, so the measurements wait for it.
        TestHost.waitFor(() -> card.getHeight() > 0);
        int[] at = new int[2];
        card.getLocationInWindow(at);
        int window = card.getRootView().getHeight();
        assertNotNull(card.getBackground());
        assertTrue(card.getHeight() < window / 2);
        // A 2 px tolerance allows for rounding. Worked example: a 300 px card in an 800 px window
        // must sit with its top at about 250, since 250 + 150 = 400.
        assertEquals(window / 2, at[1] + card.getHeight() / 2, 2);
        TestHost.tap(prompt(main).requireView().findViewById(R.id.tv_update));
        Intent open = TestHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The opened URL must be the one configured for version 2.
        assertEquals("https://example.org/app2", open.getDataString());
    }
}
