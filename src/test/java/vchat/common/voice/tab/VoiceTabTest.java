/*
 * Tests of the voice tab on the main screen, reusing RoomManagerTest's server, sign-in, API-call
 * and sign-out helpers. The first test has a second user's session create a room through the
 * server API before the signed-in user opens the tab and waits for that room in the list. The
 * signed-in user then creates a room through the join screen and opens the voice room screen from
 * the started intent. The test checks the room's title, owner and first seat as fetched from the
 * server. After leaving, it checks that the tab's icon leads back into the room. The second test
 * moves the server's open hours an hour ahead and expects a countdown in place of the list.
 */
package vchat.common.voice.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import localserver.RoomApi;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import vchat.common.manager.UserManager;
import vchat.common.voice.RoomInfo;
import vchat.common.voice.join.JoinRoomActivity;
import vchat.common.voice.manager.RoomManager;
import vchat.common.voice.manager.RoomManagerTest;
import vchat.faceme.R;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.room.VoiceRoomActivity;

/** Job 29: the voice tab lists the open rooms, creates a room, leads back to it; closed hours. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTabTest {

    @BeforeClass
    public static void startServer() throws Exception {
        RoomManagerTest.startServer();
    }

    @After
    public void signOut() throws Exception {
        // signOut is an instance method of RoomManagerTest, so a throwaway instance is created
        // just to call it.
        new RoomManagerTest().signOut();
    }

    private static View voiceTab(MainActivity home) {
        TestHost.tap(home.findViewById(R.id.main_tab_voice));
        // Finds the voice fragment by its tag; this throws if no fragment with that tag has been
        // added after the tap.
        return home.getSupportFragmentManager().findFragmentByTag("main_tab_" + MainActivity.TAB_VOICE).getView();
    }

    @Test
    public void tabListsTheRoomsCreatesOneAndLeadsBackToIt() throws Exception {
        // openSession returns a session for a separately created user, so the room exists and has
        // a host before the signed-in user arrives.
        String host = RoomManagerTest.server.state.openSession(vchat.faceme.message.PrivateChatTest.newUser("Kai"));
        // The body is form-encoded, with a name and category 2.
        RoomManagerTest.call(host, "CreateVoiceRoom", "name=Music lovers club&category=2");
        MainActivity home = RoomManagerTest.signIn("Rhea");
        View tab = voiceTab(home);
        BaseQuickAdapter<?, ?> list = (BaseQuickAdapter<?, ?>) ((RecyclerView) tab.findViewById(R.id.recycler_view)).getAdapter();
        // Polls the adapter's data until any item's room carries the expected title, since the
        // list fills asynchronously.
        TestHost.waitFor(() -> list.getData().stream().anyMatch(i -> "Music lovers club".equals(((VoiceTabContract.Item) i).getRoom().getTitle())));

        TestHost.tap(tab.findViewById(R.id.create_room));
        JoinRoomActivity create = TestHost.follow(JoinRoomActivity.class);
        ((EditText) create.findViewById(R.id.join_room_name)).setText("Rhea's corner");
        TestHost.tap(create.findViewById(R.id.join_room_create));
        // The one-element array lets the lambda store the intent it polled. Each poll takes an
        // intent from the queue, and polling stops at the first non-null one.
        Intent[] next = {null};
        TestHost.waitFor(() -> (next[0] = TestHost.nextStarted()) != null);
        ActivityController<VoiceRoomActivity> screen = Robolectric.buildActivity(VoiceRoomActivity.class, next[0]).setup();
        // Fetches the current room by its id from RoomManager, wrapped in RoomManagerTest.off.
        RoomInfo room = RoomManagerTest.off(() -> RoomManager.getInstance().fetchRoomInfo(RoomManager.getInstance().getRoomInfo().getRoomId()));
        assertEquals("Rhea's corner", room.getTitle());
        assertEquals(UserManager.getInstance().getUser().userId, room.getOwner().getUserId());
        // The creator is expected in seat 0 as well as being the owner.
        assertEquals(UserManager.getInstance().getUser().userId, room.getSeats().get(0).getUser().getUserId());

        // back on the tab, the icon of the room leads back into it
        TestHost.tap(screen.get().findViewById(R.id.iv_back));
        // The back tap alone leaves the controller's activity alive, so it is taken down by hand
        // before the tab is checked.
        screen.pause().stop().destroy();
        TestHost.waitFor(() -> tab.findViewById(R.id.voice_icon).getVisibility() == View.VISIBLE);
        // The tap goes to the header view inside the icon, not to the icon container itself.
        TestHost.tap(tab.findViewById(R.id.voice_icon).findViewById(R.id.header));
        TestHost.follow(VoiceRoomActivity.class);
    }

    @Test
    public void outsideTheOpenHoursTheTabCountsDownInsteadOfListing() throws Exception {
        // Seconds since midnight UTC. Worked example: at 23:30 UTC, now = 84600, so the start time
        // is (84600 + 3600) % 86400 = 1800 and the end time is 5400. The window wraps past
        // midnight and still opens an hour ahead.
        int now = (int) (System.currentTimeMillis() / 1000 % (24 * 3600));
        RoomApi.of(RoomManagerTest.server).roomStartTime = (now + 3600) % (24 * 3600);
        RoomApi.of(RoomManagerTest.server).roomEndTime = (now + 7200) % (24 * 3600);
        View tab = voiceTab(RoomManagerTest.signIn("Rhea"));
        TestHost.waitFor(() -> tab.findViewById(R.id.voice_count_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.findViewById(R.id.content).getVisibility());
        // Only a colon is checked for, since the exact countdown text depends on the clock.
        assertTrue(((android.widget.TextView) tab.findViewById(R.id.voice_count_text)).getText().toString().contains(":"));
    }
}
