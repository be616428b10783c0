package vchat.faceme.message.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import localserver.PayApi;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vchat.common.greendao.im.room.ImDiceGameBean;
import vchat.common.im.bean.RoomMessage;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.voice.RoomInfo;
import vchat.common.voice.manager.RoomManager;
import vchat.common.voice.manager.RoomManagerTest;
import vchat.faceme.R;
import vchat.faceme.TestHost;
import vchat.faceme.message.PrivateChatTest;
import vchat.faceme.message.room.game.adventure.AdventureGameDialog;

/** Job 31: a truth-or-dare round in a voice room, paid by its starter; a dice roll. */
@RunWith(RobolectricTestRunner.class)
public class RoomGameTest {

    @BeforeClass
    public static void startServer() throws Exception {
        RoomManagerTest.startServer();
    }

    @After
    public void signOut() throws Exception {
        new RoomManagerTest().signOut();
    }

    /** The signed-in user's own room with a guest on seat 2, on screen. */
    public static VoiceRoomActivity roomWithAGuest(String guestName, long guestDiamonds) throws Exception {
        RoomManager rooms = RoomManager.getInstance();
        RoomInfo room = RoomManagerTest.off(() -> rooms.createRoom("Game night", 1, 0));
        long guest = PrivateChatTest.newUser(guestName).user_id;
        String token = RoomManagerTest.server.state.openSession(RoomManagerTest.server.state.users.get(guest));
        PayApi.setWallet(RoomManagerTest.server, guest, guestDiamonds, 0);
        RoomManagerTest.call(token, "EnterVoiceRoom", "room_id=" + room.getRoomId());
        RoomManagerTest.call(token, "AutoSit", "room_id=" + room.getRoomId() + "&seat_id=2");
        TestHost.waitFor(() -> rooms.isSeatOccupied(1));
        rooms.openRoomMessages(RuntimeEnvironment.getApplication());
        return TestHost.follow(VoiceRoomActivity.class);
    }

    /** Taps until the condition holds: the dialog drops a tap while its last call still runs. */
    private static void tapUntil(View button, java.util.function.BooleanSupplier done) throws InterruptedException {
        TestHost.waitFor(() -> {
            boolean reached = done.getAsBoolean();
            if (!reached) {
                TestHost.tap(button);
            }
            return reached;
        });
    }

    @Test
    public void truthOrDareRoundIsPaidByItsStarterAndRefusedWithoutDiamondsAndDiceRoll() throws Exception {
        RoomManagerTest.signIn("Rhea");
        long me = UserManager.getInstance().getUser().userId;
        PayApi.setWallet(RoomManagerTest.server, me, 5, 0);
        VoiceRoomActivity screen = roomWithAGuest("Kai", 0);

        TestHost.tap(screen.findViewById(R.id.btn_room_game));
        TestHost.tap(RoomManagerTest.dialog(screen, RoomBottomGameDialog.class).findViewById(R.id.tv_truth_dare));
        View game = RoomManagerTest.dialog(screen, AdventureGameDialog.class);
        RecyclerView players = game.findViewById(R.id.adventure_seats);
        TestHost.waitFor(() -> players.getAdapter().getItemCount() == 1);

        // too few diamonds: the recharge page opens
        Intent[] page = {null};
        tapUntil(game.findViewById(R.id.adventure_start), () -> (page[0] = TestHost.nextStarted()) != null);
        assertTrue(page[0].getComponent().getClassName().endsWith("WebActivity"));
        assertNull(RoomManager.getInstance().getRoomInfo().getAdventure());

        PayApi.setWallet(RoomManagerTest.server, me, 15, 0);
        tapUntil(game.findViewById(R.id.adventure_start), () -> RoomManager.getInstance().getRoomInfo().getAdventure() != null);
        assertEquals(5, VipManager.getInstance().fetchVipInfo().getBalance());
        assertEquals(me, RoomManager.getInstance().getRoomInfo().getAdventure().getUser().getUserId());

        // a dice roll goes to the room as a game row
        TestHost.tap(screen.findViewById(R.id.btn_room_game));
        TestHost.tap(RoomManagerTest.dialog(screen, RoomBottomGameDialog.class).findViewById(R.id.tv_room_dice));
        TestHost.waitFor(() -> RoomManager.getInstance().getMessageList().stream()
                .anyMatch(m -> ((RoomMessage) m).getMessageContent() instanceof ImDiceGameBean));
    }
}
