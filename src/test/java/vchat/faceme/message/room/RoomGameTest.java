/*
 * Tests games in a voice room against the local server: a paid truth-or-dare round, a dice roll, a
 * heart draw with stakes, and a first-pay offer that must survive the screen being rebuilt. Server
 * start, sign-out and the call, off and dialog helpers come from RoomManagerTest, and its server
 * field is the one used here. roomWithAGuest builds the shared setup: it creates the signed-in
 * user's room, seats a second user through direct server calls made with that user's own session,
 * and follows the app to VoiceRoomActivity. Games are driven by taps through the room's bottom
 * game dialog. Results are read from RoomManager's room info and message list, WheelGameManager's
 * game and the balance VipManager fetches.
 */
package vchat.faceme.message.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;


import java.time.Duration;
import java.util.List;

import localserver.PayApi;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vchat.common.greendao.im.room.ImDiceGameBean;
import vchat.common.im.bean.RoomMessage;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.voice.RoomInfo;
import vchat.common.voice.manager.RoomManager;
import vchat.common.voice.manager.RoomManagerTest;
import vchat.common.voice.manager.WheelGameManager;
import vchat.faceme.R;
import vchat.faceme.TestHost;
import vchat.faceme.message.PrivateChatTest;
import vchat.faceme.message.room.game.adventure.AdventureGameDialog;
import vchat.faceme.message.room.game.heart.HeartDrawChooseDialog;
import vchat.faceme.message.room.game.heart.HeartDrawTipsDialog;

/** Job 31: a truth-or-dare round in a voice room, paid by its starter; a dice roll; a heart draw. */
@RunWith(RobolectricTestRunner.class)
public class RoomGameTest {

    @BeforeClass
    public static void startServer() throws Exception {
        RoomManagerTest.startServer();
    }

    @After
    public void signOut() throws Exception {
        // signOut is an instance method of RoomManagerTest, so a new instance runs it after each
        // test.
        new RoomManagerTest().signOut();
    }

    /** The signed-in user's own room with a guest on seat 2, on screen. */
    public static VoiceRoomActivity roomWithAGuest(String guestName, long guestDiamonds) throws Exception {
        RoomManager rooms = RoomManager.getInstance();
        // The room is created through RoomManagerTest.off, which hands back the created RoomInfo
        // whose id the guest's calls use.
        RoomInfo room = RoomManagerTest.off(() -> rooms.createRoom("Game night", 1, 0));
        long guest = PrivateChatTest.newUser(guestName).user_id;
        // The guest gets its own server session, so the calls below act as that user would from
        // another device.
        String token = RoomManagerTest.server.state.openSession(RoomManagerTest.server.state.users.get(guest));
        PayApi.setWallet(RoomManagerTest.server, guest, guestDiamonds, 0);
        RoomManagerTest.call(token, "EnterVoiceRoom", "room_id=" + room.getRoomId());
        RoomManagerTest.call(token, "AutoSit", "room_id=" + room.getRoomId() + "&seat_id=2");
        // The app learns of the guest only from the server. Seat index 1, which the seat_id=2 call
        // fills, must show as occupied before the screen opens.
        TestHost.waitFor(() -> rooms.isSeatOccupied(1));
        rooms.openRoomMessages(RuntimeEnvironment.getApplication());
        // openRoomMessages asks the app to start the room screen; follow waits for that start,
        // checks it is a VoiceRoomActivity and builds it.
        return TestHost.follow(VoiceRoomActivity.class);
    }

    /** Taps until the condition holds: the dialog drops a tap while its last call still runs. */
    private static void tapUntil(View button, java.util.function.BooleanSupplier done) throws InterruptedException {
        TestHost.waitFor(() -> {
            // The condition is checked before each tap, so no tap follows once it holds. Each tap
            // also runs the main looper, and waitFor's 10 s limit ends the retries.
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
        // The start button is tapped only after the game dialog's seat list has loaded its one
        // entry.
        TestHost.waitFor(() -> players.getAdapter().getItemCount() == 1);

        // too few diamonds: the recharge page opens
        Intent[] page = {null};
        tapUntil(game.findViewById(R.id.adventure_start), () -> (page[0] = TestHost.nextStarted()) != null);
        // With 5 diamonds, start opens a page whose class name ends in WebActivity, and the room
        // gets no round.
        assertTrue(page[0].getComponent().getClassName().endsWith("WebActivity"));
        assertNull(RoomManager.getInstance().getRoomInfo().getAdventure());

        PayApi.setWallet(RoomManagerTest.server, me, 15, 0);
        tapUntil(game.findViewById(R.id.adventure_start), () -> RoomManager.getInstance().getRoomInfo().getAdventure() != null);
        // 15 − 5 = 10: the round cost its starter 10 diamonds.
        assertEquals(5, VipManager.getInstance().fetchVipInfo().getBalance());
        assertEquals(me, RoomManager.getInstance().getRoomInfo().getAdventure().getUser().getUserId());

        // a dice roll goes to the room as a game row
        TestHost.tap(screen.findViewById(R.id.btn_room_game));
        TestHost.tap(RoomManagerTest.dialog(screen, RoomBottomGameDialog.class).findViewById(R.id.tv_room_dice));
        // The roll is found by scanning RoomManager's message list for a row whose content is an
        // ImDiceGameBean.
        TestHost.waitFor(() -> RoomManager.getInstance().getMessageList().stream()
                .anyMatch(m -> ((RoomMessage) m).getMessageContent() instanceof ImDiceGameBean));
    }

    /** The dialog's button that says text. */
    private static View button(Dialog dialog, int text) {
        String label = dialog.getContext().getString(text);
        View[] found = {null};
        // Depth-first search from the dialog's decor view, using the deque as a stack. It stops at
        // the first Button whose text equals the label and returns null when none does.
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(List.of(dialog.getWindow().getDecorView()));
        while (found[0] == null && !views.isEmpty()) {
            View v = views.pop();
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
                found[0] = v;
            } else if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    views.push(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        return found[0];
    }

    @Test
    public void heartDrawIsJoinedForItsStakeAndItsWinnerTakesThePot() throws Exception {
        RoomManagerTest.signIn("Rhea");
        long me = UserManager.getInstance().getUser().userId;
        PayApi.setWallet(RoomManagerTest.server, me, 100, 0);
        VoiceRoomActivity screen = roomWithAGuest("Kai", 100);
        // The guest sits at seat index 1 of the room info.
        long kai = RoomManager.getInstance().getRoomInfo().getSeats().get(1).getUser().getUserId();
        WheelGameManager wheel = WheelGameManager.getInstance();

        TestHost.tap(screen.findViewById(R.id.btn_room_game));
        TestHost.tap(RoomManagerTest.dialog(screen, RoomBottomGameDialog.class).findViewById(R.id.tv_hearddraw));
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof HeartDrawChooseDialog);
        // The choose dialog is kept because the tips dialog becomes the latest one; start is
        // tapped on it later.
        Dialog choose = ShadowDialog.getLatestDialog();
        TestHost.tap(button(choose, R.string.heart_draw_join));
        // the first time, the stake is asked about
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof HeartDrawTipsDialog);
        TestHost.tap(button(ShadowDialog.getLatestDialog(), R.string.heart_draw_join));
        TestHost.waitFor(() -> wheel.getGame().getMembersList().size() == 1);

        // The guest joins on the server with its own session and the game id the app holds, as
        // from another device.
        RoomManagerTest.call(RoomManagerTest.server.state.openSession(RoomManagerTest.server.state.users.get(kai)),
                "JoinWheelGame", "game_id=" + wheel.getGame().getGameId());
        TestHost.waitFor(() -> wheel.getGame().getMembersList().size() == 2);
        TestHost.tap(button(choose, R.string.heart_draw_start));
        TestHost.waitFor(() -> wheel.getGame().getStatus() == 2);
        // Each side staked 20: the user ends at 100 + 20 = 120 after winning the draw, and at 100
        // − 20 = 80 if the guest won.
        assertEquals(wheel.getGame().getWinUserId() == me ? 120 : 80, VipManager.getInstance().fetchVipInfo().getBalance());
    }

    @Test
    public void firstPayOfferToAGuestIsKeptWhenTheRoomScreenIsRecreated() throws Exception {
        String host = RoomManagerTest.server.state.openSession(PrivateChatTest.newUser("Luna"));
        // The room belongs to another user and is created by a direct server call with that user's
        // session; its room_id comes from the reply.
        long roomId = RoomManagerTest.call(host, "CreateVoiceRoom", "name=Quiz night&category=1&need_apply_microphone=0").get("room_id").getAsLong();
        RoomManagerTest.signIn("Rhea");
        RoomManagerTest.off(() -> RoomManager.getInstance().enterRoom(roomId));
        RoomManager.getInstance().openRoomMessages(RuntimeEnvironment.getApplication());
        VoiceRoomActivity screen = TestHost.follow(VoiceRoomActivity.class);
        // the offer comes 10 s after the room shows, to a guest who never paid
        TestHost.waitFor(() -> {
            // Each poll moves the main looper's clock on by 1 s, so the 10 s delay passes without
            // real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return screen.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FirstPayDialog && f.getView() != null);
        });

        // the screen is made again, as on a rotation, and shows the offer again
        VoiceRoomActivity again = TestHost.recreate(screen);
        // The rebuilt screen's FirstPayDialog is looked up through RoomManagerTest.dialog, and its
        // dialog must then be showing.
        RoomManagerTest.dialog(again, FirstPayDialog.class);
        assertTrue(again.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FirstPayDialog && ((FirstPayDialog) f).getDialog().isShowing()));
    }
}
