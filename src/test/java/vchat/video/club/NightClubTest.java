/*
 * Drives the night club room from both sides against a local server. The app under test plays one
 * user, while the other user's app is imitated by direct HTTP calls in that user's session and by
 * a second RTC engine in the room's channel. The tests cover a guest buying time and both
 * histories recording the visit, a host seeing a guest's charge and closing the room, and a guest
 * without enough diamonds being sent to recharge. After each test the second engine leaves its
 * channel, and the night club state and both logins are reset.
 */
package vchat.video.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.rong.imlib.RongIMClient;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import localserver.PayApi;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vchat.common.entity.NightClubRoomInfo;
import vchat.common.live.NightClubManager;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.web.view.WebActivity;
import vchat.contacts.match.HostNightHistoryActivity;
import vchat.contacts.match.NightMatchingActivity;
import vchat.contacts.match.NormalNightHistoryActivity;
import vchat.faceme.TestHost;
import vchat.faceme.message.PrivateChatTest;
import vchat.video.R;

/** Job 19: the night club room, from the guest's and the host's app; its charges and refusals. */
@RunWith(RobolectricTestRunner.class)
public class NightClubTest {

    /**
     * The second user's RTC engine, kept in a field so signOut can make it leave the channel.
     */
    private RtcEngine other;

    @BeforeClass
    public static void startServer() throws Exception {
        PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        TestHost.end();
        if (other != null) {
            other.leaveChannel();
        }
        // Clears the night club manager's room state so the next test does not start inside an old
        // room.
        NightClubManager.getInstance().resetAll();
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    /** What the other user's app asks the server, in that user's session; the answer's data. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> as(State.User user, String path, String form) throws Exception {
        // Each call opens a new session for the given user and sends its token, so the server acts
        // for that user and not for the one signed in on the app.
        HttpURLConnection c = (HttpURLConnection) new URL(PrivateChatTest.server.baseUrl + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("token", PrivateChatTest.server.state.openSession(user));
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The JSON answer is parsed as a plain map, so numbers come back as Double and are read
        // through Number.
        Map<String, Object> answer = new Gson().fromJson(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8), Map.class);
        // When data is not a map, the whole answer is returned, which keeps fields such as code
        // readable on a refusal.
        return answer.get("data") instanceof Map ? (Map<String, Object>) answer.get("data") : answer;
    }

    private static State.User host(String name) {
        State.User host = PrivateChatTest.newUser(name);
        // A night club host flag and sex 2 together make this user a host.
        host.night_club_host = 1;
        host.sex = 2;
        return host;
    }

    /** The user with these diamonds, signed in on the home screen, opens the night club. */
    private static NightMatchingActivity openClub(State.User user, long diamonds) throws Exception {
        // The wallet is set on the server before sign-in so the app reads these diamonds when it
        // loads.
        PayApi.setWallet(PrivateChatTest.server, user.user_id, diamonds, 0);
        TestHost.signIn(user);
        TestHost.startHome();
        // The club is opened by its route with auto-matching on, the way its entry would open it.
        ARouter.getInstance().build("/contacts/match/night_matching").withBoolean("is_auto_match", true).navigation();
        return TestHost.follow(NightMatchingActivity.class);
    }

    /** The night club's History button: the user's list of visits (a host's or a guest's page). */
    private static RecyclerView history(NightMatchingActivity club, Class<? extends Activity> page) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        // The History button is found by its text, since the test reads no id for it.
        club.getWindow().getDecorView().findViewsWithText(found, club.getString(vchat.contacts.R.string.string_history),
                View.FIND_VIEWS_WITH_TEXT);
        // The first view with that text is tapped, and this fails if none is found.
        TestHost.tap(found.get(0));
        return TestHost.follow(page).findViewById(vchat.contacts.R.id.recyclerView);
    }

    @Test
    public void guestJoinsAHostsRoomBuysTimeLeavesAndBothHistoriesShowIt() throws Exception {
        State.User hana = host("Hana");
        State.User gus = PrivateChatTest.newUser("Gus");
        // Hana's app opens her room and is on camera in its channel
        Map<String, Object> room = as(hana, "/xchat/user/userApi/CreateNightClub", "");
        other = RtcEngine.create(RuntimeEnvironment.getApplication(), "hana", new IRtcEngineEventHandler() {
        });
        // The host's user id is the channel uid, cast to int.
        other.joinChannel(null, (String) room.get("agora_channel"), "", (int) hana.user_id);

        NightMatchingActivity matching = openClub(gus, 500);
        VideoClubActivity club = TestHost.follow(VideoClubActivity.class);
        TestHost.waitFor(() -> club.findViewById(R.id.guest_layout).getVisibility() == View.VISIBLE);
        TestHost.tap(club.findViewById(R.id.tv_add_time));
        // Adding time costs 60 diamonds, so the guest's 500 must drop to 440.
        TestHost.waitFor(() -> VipManager.getInstance().fetchVipInfo().getBalance() == 500 - 60);

        TestHost.tap(club.findViewById(R.id.tv_exit));
        TestHost.waitFor(club::isFinishing);
        // The host closes the room only after the guest has left, so both histories include the
        // visit.
        as(hana, "/xchat/user/userApi/CloseNightClub", "room_id=" + ((Number) room.get("room_id")).longValue());

        RecyclerView list = history(matching, NormalNightHistoryActivity.class);
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // The host's history is checked on the server as JSON text, because it is the guest's app
        // on screen.
        String hosts = new Gson().toJson(as(hana, "/xchat/user/userApi/GetNightClubHistory", ""));
        assertTrue(hosts, hosts.contains("Gus"));
    }
    /** Gus's app takes the stage of the room and is on camera in its channel. */
    private void takeStage(State.User gus, long roomId, String channel) throws Exception {
        as(gus, "/xchat/user/userApi/EnterNightClub", "room_id=" + roomId);
        other = RtcEngine.create(RuntimeEnvironment.getApplication(), "gus", new IRtcEngineEventHandler() {
        });
        other.joinChannel(null, channel, "", (int) gus.user_id);
    }

    @Test
    public void hostOpensARoomSeesTheGuestAndWhatHePaysClosesItAndHasItInHistory() throws Exception {
        State.User hana = host("Hana");
        State.User gus = PrivateChatTest.newUser("Gus");
        // The guest is never signed in here, so his wallet is set on the server for the charge he
        // makes through as().
        PayApi.setWallet(PrivateChatTest.server, gus.user_id, 100, 0);
        NightMatchingActivity matching = openClub(hana, 0);
        VideoClubActivity club = TestHost.follow(VideoClubActivity.class);
        // The coin list becomes visible in the host's view of the room.
        TestHost.waitFor(() -> club.findViewById(R.id.tv_coin_list).getVisibility() == View.VISIBLE);
        NightClubRoomInfo room = NightClubManager.getInstance().getRoomInfo();

        takeStage(gus, room.getRoomId(), room.getAgoraChannel());
        TestHost.waitFor(() -> club.findViewById(R.id.guest_layout).getVisibility() == View.VISIBLE);
        // The guest's continue request is what charges him and credits the room.
        as(gus, "/xchat/user/userApi/ContinueNightClub", "room_id=" + room.getRoomId());
        // The room's coins show the 60 diamonds from that continue.
        TestHost.waitFor(() -> club.<TextView>findViewById(R.id.tv_coins).getText().toString()
                .equals(club.getString(R.string.video_club_room_coins, 60)));

        TestHost.tap(club.findViewById(R.id.tv_exit));
        // Exiting as host asks for confirmation first, and the tap confirms it.
        TestHost.tap(ShadowDialog.getLatestDialog().findViewById(vchat.common.R.id.tips_dialog_confirm));
        TestHost.waitFor(club::isFinishing);
        // Once the room is closed, the same continue is refused with code 2602.
        assertEquals(2602, ((Number) as(gus, "/xchat/user/userApi/ContinueNightClub", "room_id=" + room.getRoomId()).get("code")).intValue());
        RecyclerView list = history(matching, HostNightHistoryActivity.class);
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void guestWithoutDiamondsIsSentToRechargeAndCannotApplyAgainFromTheRoom() throws Exception {
        State.User hana = host("Hana");
        State.User gus = PrivateChatTest.newUser("Gus");
        // The host's room exists on the server only, without an RTC engine in its channel.
        as(hana, "/xchat/user/userApi/CreateNightClub", "");
        // 59 diamonds is one fewer than the 60 that adding time costs.
        openClub(gus, 59);
        VideoClubActivity club = TestHost.follow(VideoClubActivity.class);
        TestHost.waitFor(() -> club.findViewById(R.id.guest_layout).getVisibility() == View.VISIBLE);

        TestHost.tap(club.findViewById(R.id.tv_add_time));
        TestHost.follow(WebActivity.class);
        // The tap sends the guest to the recharge page without charging him, so his balance stays
        // at 59.
        assertEquals(59, VipManager.getInstance().fetchVipInfo().getBalance());

        // the night club entry again, while in the room: the queue screen closes at once
        ARouter.getInstance().build("/contacts/match/night_matching").withBoolean("is_auto_match", true).navigation();
        // Opening the club again while in a room closes the queue screen at once.
        assertTrue(TestHost.follow(NightMatchingActivity.class).isFinishing());
    }
}
