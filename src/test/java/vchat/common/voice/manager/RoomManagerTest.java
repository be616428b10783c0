/*
 * Robolectric tests of entering voice rooms and of the seat rules, run against a local test server
 * shared by the class. Other users' phones are played by call, which posts straight to the server
 * with their session token. The app user's blocking RoomManager calls go through off, on a worker
 * thread. refused checks the server's error code for a seat request it turns down, and seat reads
 * a seat back from GetRoomInfo. signOut leaves the room, signs out and restores the rooms' all-day
 * hours for the next test.
 */
package vchat.common.voice.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kevin.core.http.net.exception.RestException;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation.ConversationType;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import localserver.LocalServer;
import localserver.PayApi;
import localserver.RoomApi;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vchat.common.greendao.im.room.ImRoomTextBean;
import vchat.common.im.bean.RoomMessage;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.voice.RoomInfo;
import vchat.faceme.R;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.PrivateChatTest;
import vchat.faceme.message.room.RoomGameTest;
import vchat.faceme.message.room.VoiceRoomActivity;

/** Job 30: entering a voice room, asking for a seat, speaking, chatting; the seat rules. */
@RunWith(RobolectricTestRunner.class)
public class RoomManagerTest {

    /**
     * The same server is also put in PrivateChatTest.server, which newUser and TestHost's sign-in
     * read.
     */
    public static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() throws Exception {
        // leaveRoom blocks, so it also runs on a worker thread.
        off(() -> RoomManager.getInstance().leaveRoom());
        TestHost.end();
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
        // the rooms are open all day again, for a test that changed their hours
        RoomApi.of(server).roomStartTime = 0;
        // 24 * 3600 - 1 = 86399, the day's last second, so the hours span the whole day.
        RoomApi.of(server).roomEndTime = 24 * 3600 - 1;
    }

    /** A user signed in on the home screen with the IM connected. */
    public static MainActivity signIn(String name) throws Exception {
        TestHost.signIn(PrivateChatTest.newUser(name));
        return TestHost.startHome();
    }

    /** Runs a manager call on a worker thread, as the presenters' exec does, and waits for it. */
    public static <T> T off(Callable<T> call) throws Exception {
        // The worker saves an exception in place of a result, and the caller rethrows it.
        Object[] result = new Object[1];
        Thread worker = new Thread(() -> {
            try {
                result[0] = call.call();
            } catch (Throwable e) {
                result[0] = e;
            }
            // A null result is replaced by the array itself as a marker. waitFor can then tell
            // "finished with null" from "not finished", and the marker is turned back into null
            // below.
            if (result[0] == null) {
                result[0] = result;
            }
        });
        worker.start();
        TestHost.waitFor(() -> result[0] != null);
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        @SuppressWarnings("unchecked")
        T value = result[0] == result ? null : (T) result[0];
        return value;
    }

    /** What another user's phone asks the server (a room endpoint, or a full path) with that user's session; its data. */
    public static JsonObject call(String token, String endpoint, String form) throws Exception {
        // An endpoint starting with "/" is used as a full path. Any other name is put after the
        // voice room API path, so "GetRoomInfo" becomes /xchat/voiceRoom/voiceRoomApi/GetRoomInfo.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl + (endpoint.startsWith("/") ? "" : "/xchat/voiceRoom/voiceRoomApi/") + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("token", token);
        // setDoOutput and writing the body make this a POST with a form body.
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        JsonObject answer = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        // Any non-zero code fails the test, with the whole answer as the message.
        assertEquals(answer.toString(), 0, answer.get("code").getAsInt());
        return answer.getAsJsonObject("data");
    }

    /** The view of the screen's dialog fragment of this type, once it shows. */
    public static View dialog(FragmentActivity screen, Class<?> type) throws InterruptedException {
        View[] found = {null};
        // Takes the first fragment of the type that already has a view, polling until one does.
        TestHost.waitFor(() -> (found[0] = screen.getSupportFragmentManager().getFragments().stream().filter(type::isInstance)
                .map(Fragment::getView).filter(java.util.Objects::nonNull).findFirst().orElse(null)) != null);
        return found[0];
    }

    private static JsonObject seat(String token, long roomId, int seatId) throws Exception {
        // The seats array is indexed from 0 while seat ids start at 1, so seat 2 is element 1.
        return call(token, "GetRoomInfo", "room_id=" + roomId).getAsJsonArray("seats").get(seatId - 1).getAsJsonObject();
    }

    private static boolean said(String text) {
        for (Object m : RoomManager.getInstance().getMessageList()) {
            if (text.equals(((RoomMessage) m).getTextContent())) {
                return true;
            }
        }
        return false;
    }

    /**
     * off rethrows the worker's RestException, and its code must equal the expected one. A call
     * that returns normally fails the test.
     */
    private static void refused(int code, Callable<?> call) throws Exception {
        try {
            off(call);
            fail("not refused");
        } catch (RestException e) {
            assertEquals(code, e.getCode());
        }
    }

    @Test
    public void guestAsksForASeatGetsItSpeaksChatsAndLeavesIt() throws Exception {
        State.User host = PrivateChatTest.newUser("Luna");
        String hostToken = server.state.openSession(host);
        // need_apply_microphone=1 makes every seat wait for the owner's approval.
        long roomId = call(hostToken, "CreateVoiceRoom", "name=Quiz night&category=1&need_apply_microphone=1").get("room_id").getAsLong();
        signIn("Rhea");
        long me = UserManager.getInstance().getUser().userId;
        RoomManager rooms = RoomManager.getInstance();
        RoomInfo room = off(() -> rooms.enterRoom(roomId));
        rooms.openRoomMessages(RuntimeEnvironment.getApplication());
        VoiceRoomActivity screen = TestHost.follow(VoiceRoomActivity.class);
        assertNull("no action bar over the room's own header", screen.getSupportActionBar());
        // the host's phone listens in the voice channel
        int[] heard = {0};
        // A second engine plays the host's phone and records the uid of the first remote audio it
        // hears.
        RtcEngine ear = RtcEngine.create(RuntimeEnvironment.getApplication(), "host", new IRtcEngineEventHandler() {
            @Override
            public void onFirstRemoteAudioFrame(int uid, int elapsed) {
                heard[0] = uid;
            }
        });
        // The channel is named by the room id and joined with the room's channel key, as the
        // host's user id.
        ear.joinChannel(room.getChannelKey(), String.valueOf(roomId), "", (int) host.user_id);

        // the guest taps the free seat 2 and confirms the request
        RecyclerView seats = screen.findViewById(R.id.seat_panel).findViewById(R.id.recycler_view);
        // Row 1 of the seat list is seat 2.
        TestHost.tap(seats.getChildAt(1).findViewById(R.id.seat_photo));
        Dialog ask = ShadowDialog.getLatestDialog();
        TestHost.tap(ask.findViewById(R.id.tips_dialog_confirm));
        // The lambda cannot throw checked exceptions, so a failed call is wrapped in an
        // AssertionError.
        TestHost.waitFor(() -> {
            try {
                return call(hostToken, "GetInviteSitUsers", "room_id=" + roomId).getAsJsonArray("request_users").size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // A request alone does not seat the guest.
        assertFalse(rooms.isSelfOnSeat());

        // ApplySet with action=1 approves the guest onto seat 2.
        call(hostToken, "ApplySet", "room_id=" + roomId + "&set_user_id=" + me + "&seat_id=2&action=1");
        TestHost.waitFor(rooms::isSelfOnSeat);
        // The host hearing the guest's uid shows that the guest publishes audio once seated.
        TestHost.waitFor(() -> heard[0] == me);
        assertEquals(1, seat(hostToken, roomId, 2).get("mic_status").getAsInt());

        // chat: the guest's text and the host's text both show in the room
        EditText input = screen.findViewById(R.id.room_bottom_edit_text);
        input.setText("hello all");
        TestHost.tap(screen.findViewById(R.id.btn_send));
        TestHost.waitFor(() -> said("hello all"));
        ImRoomTextBean text = new ImRoomTextBean();
        text.setRoom_id(roomId);
        text.setContent("welcome Rhea");
        // The IM client's test hook delivers the host's text as if it came from the chat room.
        RongIMClient.deliverFromServer(host.ry_id, room.getRongyunId(), ConversationType.CHATROOM, text);
        TestHost.waitFor(() -> said("welcome Rhea"));

        // left from a worker while the main thread is busy: the seat notice comes after the answer, as over a network
        boolean[] left = {false};
        Thread leave = new Thread(() -> left[0] = rooms.leaveSeat(roomId, 2));
        leave.start();
        // The asserts follow the join with no waiting, so leaveSeat must already have cleared the
        // local seat when it returns.
        leave.join();
        assertTrue(left[0]);
        assertFalse(rooms.isSelfOnSeat());
        assertFalse(seat(hostToken, roomId, 2).has("user"));
        // Leaves the host's extra voice session so it does not carry over.
        ear.leaveChannel();
    }

    @Test
    public void seatRulesTakenClosedApprovalKickAndApplyWhereSeatsAreFree() throws Exception {
        State.User host = PrivateChatTest.newUser("Kai");
        String hostToken = server.state.openSession(host);
        long strict = call(hostToken, "CreateVoiceRoom", "name=Ask first&category=1&need_apply_microphone=1").get("room_id").getAsLong();
        signIn("Rhea");
        RoomManager rooms = RoomManager.getInstance();
        // a room whose seats need the owner's approval cannot be taken at once
        off(() -> rooms.enterRoom(strict));
        // In the approval room a direct sit is refused with 3021.
        refused(3021, () -> rooms.autoSit(strict, 3));
        off(rooms::leaveRoom);

        hostToken = server.state.openSession(PrivateChatTest.newUser("Mia"));
        long open = call(hostToken, "CreateVoiceRoom", "name=Come in&category=1&need_apply_microphone=0").get("room_id").getAsLong();
        off(() -> rooms.enterRoom(open));
        // Seat 1 of the open room is refused with 3020.
        refused(3020, () -> rooms.autoSit(open, 1));
        call(hostToken, "CloseSeat", "room_id=" + open + "&seat_id=4");
        TestHost.waitFor(() -> !rooms.isSeatAvailable(3));
        // The closed seat is refused with 3022.
        refused(3022, () -> rooms.autoSit(open, 4));
        // None of the refused attempts left the user on a seat.
        assertNull(rooms.findMySeat(rooms.getRoomInfo()));

        // autoSit returns true and puts the user on the requested free seat.
        assertTrue(off(() -> rooms.autoSit(open, 3)));
        assertEquals(3, rooms.findMySeat(rooms.getRoomInfo()).getSeatId());
        call(hostToken, "KickOutSeat", "room_id=" + open + "&seat_id=3&sitting_user_id=" + UserManager.getInstance().getUser().userId);
        // The kick reaches the app and clears its seat, and the server's seat 3 has no user
        // either.
        TestHost.waitFor(() -> !rooms.isSelfOnSeat());
        assertFalse(seat(hostToken, open, 3).has("user"));

        // a request for a seat where none needs approval seats the user at once (the heart draw asks for one)
        rooms.openRoomMessages(RuntimeEnvironment.getApplication());
        VoiceRoomActivity screen = TestHost.follow(VoiceRoomActivity.class);
        TestHost.tap(screen.findViewById(R.id.btn_room_headdraw));
        TestHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tips_dialog_confirm));
        TestHost.waitFor(rooms::isSelfOnSeat);
        // The heart draw's request put the user on seat 2 with no approval step.
        assertEquals(2, rooms.findMySeat(rooms.getRoomInfo()).getSeatId());
    }

    @Test
    public void vipLogoTipTellsAUserWhoBecameVipThatTheyAre() throws Exception {
        signIn("Rhea");
        long me = UserManager.getInstance().getUser().userId;
        // Opens a room screen with a guest named Kai; the 0 is passed as given.
        VoiceRoomActivity screen = RoomGameTest.roomWithAGuest("Kai", 0);
        // not VIP yet: opening the emoji panel offers the VIP badge once
        TestHost.tap(screen.findViewById(R.id.btn_emoji));
        // Advancing the main looper by one second lets the delayed tip show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.waitFor(() -> screen.getString(R.string.open_vip_to_get_your_premium_badge_now).equals(vipTip()));

        // 30 * 24 * 3600 = 2592000 seconds, thirty days of VIP.
        PayApi.setWallet(server, me, 0, 30 * 24 * 3600);
        VipManager.getInstance().fetchVipInfo();
        View logo = screen.findViewById(R.id.iv_vip_logo);
        // The logo is selected once the new VIP state has reached the screen.
        TestHost.waitFor(logo::isSelected);
        TestHost.tap(logo);
        assertEquals(screen.getString(R.string.you_re_vip_now_start_chatting), vipTip());
    }

    private static String vipTip() {
        // Reads the newest popup window's text, or null when no popup has been shown.
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return tip == null ? null : ((TextView) tip.getContentView().findViewById(R.id.tv_content)).getText().toString();
    }
}
