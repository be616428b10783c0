/*
 * Checks that coins a seated guest gives the signed-in user appear in the coin list opened from
 * that user's seat, naming the giver. One local server serves the whole class, and each test ends
 * signed out. The test signs in, fills a room with a guest and has the guest's own session call
 * the gift endpoint. It then taps the seat badge and reads the dialog's adapter data and its first
 * drawn row.
 */
package vchat.faceme.message.room;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.manager.UserManager;
import vchat.common.voice.CoinListItem;
import vchat.common.voice.manager.RoomManager;
import vchat.common.voice.manager.RoomManagerTest;
import vchat.faceme.R;
import vchat.faceme.TestHost;

/** Job 33: the coin list of a seated user shows who gave them coins, by name. */
@RunWith(RobolectricTestRunner.class)
public class CoinListTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is static and shared by every test in the class, so it is started once rather
        // than before each test.
        RoomManagerTest.startServer();
    }

    @After
    public void signOut() throws Exception {
        // Signing out after each test lets the next sign-in start with no user left over.
        new RoomManagerTest().signOut();
    }

    @Test
    public void seatCoinBadgeListsWhoGaveByName() throws Exception {
        RoomManagerTest.signIn("Rhea");
        long me = UserManager.getInstance().getUser().userId;
        VoiceRoomActivity screen = RoomGameTest.roomWithAGuest("Kai", 100);
        // The guest is read back from seat 1 because the helper seats him there, and his id is
        // needed to send as him.
        long kai = RoomManager.getInstance().getSeatInfo(1).getUser().getUserId();
        // The gift has to come from the guest, so a session is opened for his server-side user and
        // its token is used in place of the signed-in user's.
        String token = RoomManagerTest.server.state.openSession(RoomManagerTest.server.state.users.get(kai));
        RoomManagerTest.call(token, "/xchat.paycenter/payCenterApi/sendGift", "to_user_id=" + me + "&gift_id=1&num=3&from_type=1&room_id="
                + RoomManager.getInstance().getRoomInfo().getRoomId());

        RecyclerView seats = screen.findViewById(R.id.seat_panel).findViewById(R.id.recycler_view);
        // The gift went to the signed-in user, whose badge is expected on the first seat view.
        TestHost.tap(seats.getChildAt(0).findViewById(R.id.seat_coin_new));
        RecyclerView rows = RoomManagerTest.dialog(screen, CoinListDialog.class).findViewById(R.id.recycler_view);
        // The dialog loads its list asynchronously, and three gifts from one giver are expected to
        // merge into one row.
        TestHost.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        CoinListItem giver = ((BaseQuickAdapter<CoinListItem, ?>) rows.getAdapter()).getData().get(0);
        assertEquals(kai, giver.getUser().getUserId());
        // Three of gift 1 give 30 coins here, so this gift counts 10 each.
        assertEquals(30, giver.getCoin());
        // the row names the giver: Kai has no remark, so his nickname
        TestHost.waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Kai", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }
}
