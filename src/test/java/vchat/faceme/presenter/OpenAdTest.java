package vchat.faceme.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Map;

import io.rong.imlib.RongIMClient;

import localserver.AdApi;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vchat.common.ad.openad.OpenAdManager;
import vchat.common.entity.response.UserInfo;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.UserManager;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.PrivateChatTest;

/**
 * Job 38: the open-app ad of the launch, as the server's config and LaunchPresenter's rules allow.
 * The launch counts since the last ad shown tell whether one was shown (it resets them to 0).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenAdTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Shared with PrivateChatTest so that its helpers used below, such as newUser, work
        // against this same server.
        server = PrivateChatTest.server = TestHost.server();
    }

    private OpenAdManager ads;

    @Before
    public void noAdYet() {
        ads = OpenAdManager.getInstance();
        // Each test starts with no ad loaded, so an ad left over from an earlier test cannot make
        // the first launch show one.
        ads.releaseAd();
    }

    @After
    public void adsOffAndSignOut() {
        TestHost.end();
        // Turn the open ad off on the server, then refetch, so the app also drops it; in the other
        // order the app would keep the config with ads on.
        AdApi.setOpenAd(server, false);
        ConfigManager.getInstance().fetchConfig();
        ads.releaseAd();
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    /** The settings an earlier start kept, then a launch to the home screen. */
    private static void launch() throws Exception {
        // Fetch before launching so that this launch sees the rules the test has just put on the
        // server.
        ConfigManager.getInstance().fetchConfig();
        TestHost.launch();
        TestHost.follow(MainActivity.class);
    }

    private void adLoaded() throws Exception {
        ads.fetchAd(RuntimeEnvironment.getApplication());
        // Loading is asynchronous; the rule checks below rely on an ad already being available.
        TestHost.waitFor(() -> ads.getAvailableAd() != null);
    }

    @Test
    public void anAdLoadedAtOneLaunchIsShownAtTheNext() throws Exception {
        // the launch waits this long for the ad before the splash; a busy machine may need more than 3 s
        AdApi.setOpenAd(server, true).put("ad_load_timeout", 10);
        TestHost.signIn(PrivateChatTest.newUser("Ada"));
        // a user's first launch shows none
        launch();
        assertEquals(0, ads.getLaunchTimes());
        assertNull(ads.getAvailableAd());

        // the next would, but none is loaded yet: it loads one
        launch();
        assertEquals(1, ads.getLaunchTimes());
        TestHost.waitFor(() -> ads.getAvailableAd() != null);

        launch();
        // This launch shows the ad loaded at the previous one, so the count resets to 0.
        assertEquals(0, ads.getLaunchTimes());
    }

    @Test
    public void paidUsersTooFewLaunchesAndNewUsersGetNone() throws Exception {
        Map<String, Object> rules = AdApi.setOpenAd(server, true);
        rules.put("paiduser_enanble", false);
        rules.put("open_app_time", 2);
        rules.put("enable_newbie_show", false);
        // The user created just above is still inside this window at every launch, so with
        // enable_newbie_show off the last launch shows nothing.
        rules.put("new_enanble_time", 3600);
        UserInfo user = TestHost.signIn(PrivateChatTest.newUser("Ada"));
        launch();
        adLoaded();

        user.type = 2;
        UserManager.getInstance().updateUser(user);
        launch();
        assertEquals("a paid user", 1, ads.getLaunchTimes());

        user.type = 0;
        UserManager.getInstance().updateUser(user);
        launch();
        assertEquals("1 launch since the last ad", 2, ads.getLaunchTimes());

        launch();
        assertEquals("a new user", 3, ads.getLaunchTimes());
        // The ad loaded at the start is still unused and valid after three launches, so none of
        // the rules showed it.
        assertFalse(ads.getAvailableAd().isAdInvalidated());
    }
}
