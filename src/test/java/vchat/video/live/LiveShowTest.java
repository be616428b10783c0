/*
 * Checks that a viewer entering a host's live show from the list either gets into the show room
 * or, without enough diamonds, is offered a recharge. A host goes live on the local server. A
 * viewer with 10 diamonds taps the first show and gets the recharge dialog. A second viewer with
 * 100 diamonds taps it and gets the live room with the host's name, and the manager holds that
 * host as the show's creator.
 */
package vchat.video.live;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;

import io.rong.imlib.RongIMClient;

import localserver.ClubApi;
import localserver.PayApi;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.live.LiveShowManager;
import vchat.common.manager.UserManager;
import vchat.common.widget.dialog.RechargeDiamondsDialog;
import vchat.faceme.TestHost;
import vchat.faceme.message.PrivateChatTest;
import vchat.video.R;

/** Job 20: a viewer opens the live-show list and enters a host's show; too few diamonds offer a recharge. */
@RunWith(RobolectricTestRunner.class)
public class LiveShowTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The test only uses the helpers in PrivateChatTest, which read this shared server field.
        PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        // Leaving the show resets the live show manager's state before signing out.
        LiveShowManager.Companion.getInstance().exitShow();
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    /** The viewer with these diamonds opens the list of shows from the home screen; the host's show is first. */
    private static RecyclerView openList(State.User viewer, long diamonds) throws Exception {
        // The wallet is set on the server before sign-in so the list's balance fetch returns these
        // diamonds.
        PayApi.setWallet(PrivateChatTest.server, viewer.user_id, diamonds, 0);
        TestHost.signIn(viewer);
        TestHost.startHome();
        ARouter.getInstance().build("/video/live_show_list").navigation();
        LiveShowListActivity list = TestHost.follow(LiveShowListActivity.class);
        RecyclerView shows = list.findViewById(R.id.recycler_view);
        // Tapping needs a drawn row, so the wait lasts until the list has at least one child.
        TestHost.waitFor(() -> shows.getChildCount() > 0);
        // the list lets a viewer in only once it has the viewer's balance
        TestHost.waitFor(() -> ((LiveShowListPresenter) list.getPresenter()).getBalance() == diamonds);
        return shows;
    }

    @Test
    public void viewerEntersAHostsShowFromTheListOrIsOfferedDiamonds() throws Exception {
        State.User lia = PrivateChatTest.newUser("Lia");
        // User type 1 with sex 2 makes this user a host who can go live.
        lia.user_type = 1;
        lia.sex = 2;
        ClubApi.goLive(PrivateChatTest.server, lia);

        // 10 diamonds is too few to enter, while the 100 below are enough.
        RecyclerView poor = openList(PrivateChatTest.newUser("Pat"), 10);
        TestHost.tap(poor.getChildAt(0));
        // The list's context is its activity, whose fragment manager holds the recharge dialog.
        LiveShowListActivity screen = (LiveShowListActivity) poor.getContext();
        TestHost.waitFor(() -> screen.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof RechargeDiamondsDialog));
        // The first viewer is signed out so the second one's sign-in starts clean.
        UserManager.getInstance().logout();

        RecyclerView shows = openList(PrivateChatTest.newUser("Vic"), 100);
        TestHost.tap(shows.getChildAt(0));
        LiveRoomActivity room = TestHost.follow(LiveRoomActivity.class);
        TestHost.waitFor(() -> "Lia".equals(room.<TextView>findViewById(R.id.tv_name).getText().toString()));
        // Besides the name on screen, the manager must hold the host as the show's creator.
        assertEquals(lia.user_id, LiveShowManager.Companion.getInstance().getCreatorId());
    }
}
