package vchat.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.widget.TextView;

import io.rong.imlib.RongIMClient;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.R;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.mvp.LocaleException;
import vchat.faceme.TestHost;

/** Job 39: the daily check-in task is shown, claimed once, and its reward credited once. */
@RunWith(RobolectricTestRunner.class)
public class DailyTaskTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    @After
    public void signOut() {
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    @Test
    public void todaysTaskIsClaimedOnceAndCreditedOnce() throws Exception {
        State.User user = server.state.newUser();
        user.nickname = "Daily";
        user.sex = 1;
        TestHost.signIn(user);
        // The balance is read before home starts, since home's check-in is what gets claimed.
        long before = VipManager.getInstance().fetchVipInfo().getBalance();

        // home checks today's task at start and shows the check-in with it
        TaskFragment dialog = TestHost.checkIn(TestHost.startHome());
        assertEquals("Daily check-in", ((TextView) dialog.requireView().findViewById(R.id.dialog_title)).getText().toString());

        // claiming credits the reward (day 1: 20 diamonds) and closes the dialog
        TestHost.tap(dialog.requireView().findViewById(R.id.btn_ok));
        TestHost.waitFor(() -> !dialog.isAdded());
        // 20 is the day-1 reward, valid only for a user who has never checked in.
        long after = before + 20;
        assertEquals(after, VipManager.getInstance().fetchVipInfo().getBalance());

        // claimed: nothing is offered today any more, and a second claim is refused
        assertNull(TaskCheckContract.Companion.getCheckResult());
        try {
            // Calling getTaskInfo again is the second claim; the server refuses it with a
            // LocaleException.
            TaskCheckContract.Companion.getTaskInfo();
            fail("a claimed task was claimed again");
        } catch (LocaleException expected) {
        }
        assertEquals(after, VipManager.getInstance().fetchVipInfo().getBalance());
    }
}
