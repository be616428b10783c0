/*
 * Checks the reward that follows a watched video by calling RewardAdHandle.claimReward on the home
 * screen directly, with one transaction id per video. A granted claim opens AdGuideActivity and
 * raises the balance, which is read back from the server through VipManager.fetchVipInfo. A
 * refused claim shows a toast and opens nothing, and refusal returns that toast's text. The second
 * test claims three videos, after which the guide shows a countdown and a banner from AdManager.
 */
package vchat.common.ad.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vchat.common.R;
import vchat.common.ad.AdGuideActivity;
import vchat.common.ad.AdManager;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/**
 * Job 37: after a watched free-diamond video the home screen claims its reward from the server
 * (no ad network here: the test starts at the claim the video's close makes).
 */
@RunWith(RobolectricTestRunner.class)
public class RewardAdTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    @After
    public void signOut() {
        TestHost.end();
        UserManager.getInstance().logout();
    }

    private static String refusal(MainActivity main, String tid) throws InterruptedException {
        // The toast record is reset first, so the wait below sees only this claim's toast.
        ShadowToast.reset();
        RewardAdHandle.getInstance().claimReward(main, RewardAdHandle.POSITION_HOME, tid);
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A refused claim must start no screen.
        assertEquals(null, TestHost.nextStarted());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void watchedVideosAreRewardedOnceEachUpToTheDailyLimit() throws Exception {
        State.User user = server.state.newUser();
        user.nickname = "Watcher";
        user.sex = 1;
        TestHost.signIn(user);
        TestHost.launch();
        MainActivity main = TestHost.follow(MainActivity.class);
        long balance = VipManager.getInstance().fetchVipInfo().getBalance();
        // The user id in the prefix keeps transaction ids apart between users; a number is
        // appended for each video.
        String tid = "tid-" + user.user_id + "-";

        // the first video's reward: credited, and the guide screen shows what was granted
        RewardAdHandle.getInstance().claimReward(main, RewardAdHandle.POSITION_HOME, tid + 1);
        AdGuideActivity guide = TestHost.follow(AdGuideActivity.class);
        assertNotNull(guide.getIntent().getExtras().get("got_reward"));
        // Difference of the server balance before and after one claim; it must be 20.
        long perVideo = VipManager.getInstance().fetchVipInfo().getBalance() - balance;
        assertEquals(20, perVideo);

        // the same video again: refused, nothing credited
        refusal(main, tid + 1);
        assertEquals(balance + perVideo, VipManager.getInstance().fetchVipInfo().getBalance());

        // the daily limit (3) reached: the next video is refused and none is offered any more today
        for (int i = 2; i <= 3; i++) {
            RewardAdHandle.getInstance().claimReward(main, RewardAdHandle.POSITION_HOME, tid + i);
            TestHost.follow(AdGuideActivity.class);
        }
        refusal(main, tid + 4);
        // 3 × 20 = 60 above the starting balance, and no ad turns left.
        assertEquals(balance + 3 * perVideo, VipManager.getInstance().fetchVipInfo().getBalance());
        assertEquals(0, RewardAdHandle.getInstance().getLeftAdTimes());
    }

    @Test
    public void afterTheDaysLastVideoTheGuideCountsDownAboveABanner() throws Exception {
        State.User user = server.state.newUser();
        TestHost.signIn(user);
        TestHost.launch();
        MainActivity main = TestHost.follow(MainActivity.class);
        // Waits until AdManager holds ads for 11 before any claim is made.
        TestHost.waitFor(() -> AdManager.getInstance().getAds(11) != null);
        AdGuideActivity guide = null;
        for (int i = 1; i <= 3; i++) {
            // the video opens, and its close claims the reward
            RewardAdHandle.getInstance().onAdOpened(RewardAdHandle.POSITION_HOME);
            RewardAdHandle.getInstance().claimReward(main, RewardAdHandle.POSITION_HOME, "last-" + user.user_id + "-" + i);
            guide = TestHost.follow(AdGuideActivity.class);
        }
        String seconds = ((TextView) guide.findViewById(R.id.countdown_btn)).getText().toString();
        // Countdown text such as "3s", a single digit from 1 to 5; the text is the failure
        // message.
        assertTrue(seconds, seconds.matches("[1-5]s"));
        ViewGroup banner = guide.findViewById(R.id.bannerad_constainer);
        // The banner container gets exactly one child once it is filled, and that child's first
        // view reads "Ad".
        TestHost.waitFor(() -> banner.getChildCount() == 1);
        assertEquals("Ad", ((TextView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
