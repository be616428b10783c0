/*
 * Checks that, outside the voice rooms' hours, only the second of three visits to the match tab
 * shows an interstitial. The test sets the server's room hours to start one hour from now, so now
 * falls outside them. It then lets the voice tab load those hours and visits the match tab three
 * times from home. The per-user day counters for clicks and shows record the result.
 */
package vchat.faceme.presenter;

import static org.junit.Assert.assertEquals;

import localserver.RoomApi;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.agora.VoiceTimeManager;
import vchat.common.manager.DayCountManager;
import vchat.common.manager.UserManager;
import vchat.common.mvp.StorageContext;
import vchat.common.provider.StorageProvider;
import vchat.common.voice.manager.RoomManagerTest;
import vchat.faceme.R;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/**
 * Job 38: outside the voice rooms' hours the match tab shows an interstitial, to a user of under
 * three days on every second visit; each one shown is counted for the day.
 */
@RunWith(RobolectricTestRunner.class)
public class TabAdTest {

    @BeforeClass
    public static void startServer() throws Exception {
        RoomManagerTest.startServer();
    }

    @After
    public void signOut() throws Exception {
        new RoomManagerTest().signOut();
    }

    @Test
    public void matchTabShowsAnInterstitialOnEverySecondVisitOutsideRoomHours() throws Exception {
        // Seconds since midnight UTC, from the epoch time modulo one day.
        int now = (int) (System.currentTimeMillis() / 1000 % (24 * 3600));
        // Adding and taking the modulus keeps the hours inside one day, so the window always lies
        // one to two hours ahead. For example, at now = 84600 the start is (84600+3600)%86400 =
        // 1800 and the end is 5400.
        RoomApi.of(RoomManagerTest.server).roomStartTime = (now + 3600) % (24 * 3600);
        RoomApi.of(RoomManagerTest.server).roomEndTime = (now + 7200) % (24 * 3600);
        MainActivity home = RoomManagerTest.signIn("Tess");
        // the voice tab learns the rooms' hours
        TestHost.tap(home.findViewById(R.id.main_tab_voice));
        // The match tab's ad rule needs the room hours, so the test waits until the voice tab has
        // fetched them.
        TestHost.waitFor(() -> VoiceTimeManager.Companion.getInstance().getTimeObj() != null);

        // The counters live in storage keyed by the signed-in user's id, so they are read through
        // that user's storage context.
        StorageContext storage = StorageProvider.getInstance().getStorageContext(UserManager.getInstance().getUser().userId);
        DayCountManager days = DayCountManager.getInstance();
        for (int visit = 1; visit <= 3; visit++) {
            TestHost.tap(home.findViewById(R.id.main_tab_match));
            // An effectively final copy of the loop variable, so the lambda can use it.
            int clicks = visit;
            TestHost.waitFor(() -> days.getCount("tab_ad_click", storage) == clicks);
            if (visit == 2) {
                // Only on the second visit is a show expected, and the wait lets it be counted
                // before the test moves on.
                TestHost.waitFor(() -> days.getCount("tab_ad_show", storage) == 1);
            }
            // Going back home makes the next tap on the match tab a fresh visit.
            TestHost.tap(home.findViewById(R.id.main_tab_home));
        }
        // Visits 1 and 3 must add no show, so the total stays at one.
        assertEquals(1, days.getCount("tab_ad_show", storage));
    }
}
