package vchat.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import androidx.annotation.NonNull;

import kotlin.Pair;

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
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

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
    }

    @Test
    public void todaysTaskIsClaimedOnceAndCreditedOnce() throws Exception {
        State.User user = server.state.newUser();
        user.nickname = "Daily";
        user.sex = 1;
        TestHost.signIn(user);
        TestHost.launch();
        MainActivity main = TestHost.follow(MainActivity.class);
        long before = VipManager.getInstance().fetchVipInfo().getBalance();

        // the check finds today's task and the host shows the check-in dialog
        TaskFragment[] dialog = new TaskFragment[1];
        @SuppressWarnings("unchecked")
        Pair<TaskCheckContract.TasksInfo, TaskCheckContract.TaskInfo>[] found = new Pair[1];
        TaskCheckPresenter check = new TaskCheckPresenter();
        check.attachView(new TaskCheckContract.View() {
            @Override
            public void showTaskDialog(@NonNull Pair<TaskCheckContract.TasksInfo, TaskCheckContract.TaskInfo> taskInfo) {
                found[0] = taskInfo;
                dialog[0] = new TaskFragment();
                dialog[0].show2(main.getSupportFragmentManager(), taskInfo);
            }

            @Override
            public void onExecStart(@NonNull ExecPresenter.Exec<?> exec) {
            }

            @Override
            public void onExecEnd(@NonNull ExecPresenter.Exec<?> exec) {
            }
        });
        check.checkTask();
        TestHost.waitFor(() -> dialog[0] != null && dialog[0].getView() != null);
        assertEquals(7, found[0].getFirst().getTasks().size());
        assertEquals(1, found[0].getSecond().getRewardType()); // day 1: diamonds

        // claiming credits the reward and closes the dialog
        TestHost.tap(dialog[0].requireView().findViewById(R.id.btn_ok));
        TestHost.waitFor(() -> !dialog[0].isAdded());
        long after = before + found[0].getSecond().getRewardCount();
        assertEquals(after, VipManager.getInstance().fetchVipInfo().getBalance());

        // claimed: nothing is offered today any more, and a second claim is refused
        assertNull(TaskCheckContract.Companion.getCheckResult());
        try {
            TaskCheckContract.Companion.getTaskInfo();
            fail("a claimed task was claimed again");
        } catch (LocaleException expected) {
        }
        assertEquals(after, VipManager.getInstance().fetchVipInfo().getBalance());
        check.detachView();
    }
}
