package vchat.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import androidx.recyclerview.widget.RecyclerView;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import vchat.common.entity.response.UserInfo;
import vchat.common.manager.UserManager;
import vchat.common.video.VideoMatchManager;
import vchat.faceme.TestHost;
import vchat.video.activity.VideoDateActivity;
import vchat.video.activity.VideoHistoryActivity;
import vchat.video.activity.VideoMatchWaitingActivity;

/** Jobs 15–17: random video matching, user side and host side, and the match history. */
@RunWith(RobolectricTestRunner.class)
public class VideoMatchTest {

    private static LocalServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
        base = System.getProperty("vchat.server.url");
    }

    @After
    public void signOut() {
        UserManager.getInstance().logout();
    }

    /** What another phone (the peer) asks the server. */
    private static String call(String token, String path, String form) throws Exception {
        HttpRequest r = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded").header("token", token)
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body();
    }

    private static State.User user(String name, int sex, boolean host) {
        State.User u = server.state.newUser();
        u.nickname = name;
        u.sex = sex;
        if (host) {
            u.user_type = 1;
        }
        return u;
    }

    /** Signs the app in as the user, with its IM connection (MATCH_CALL comes through IM). */
    private static String signIn(State.User u) throws Exception {
        UserInfo info = new UserInfo();
        info.userId = u.user_id;
        info.token = server.state.openSession(u);
        UserManager.getInstance().updateUser(info);
        UserManager.getInstance().fetchSelfInfo();
        UserManager.getInstance().getUser().ryToken = "im:" + u.ry_id;
        UserManager.getInstance().initImServices(UserManager.getInstance().getUser());
        shadowOf(Looper.getMainLooper()).idle();
        return info.token;
    }

    /** Opens the waiting screen as the match entry does and waits until the app is in the queue. */
    private static ActivityController<VideoMatchWaitingActivity> startWaiting() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoMatchWaitingActivity.class).putExtra("filterSex", 0);
        ActivityController<VideoMatchWaitingActivity> waiting = Robolectric.buildActivity(VideoMatchWaitingActivity.class, intent).setup();
        TestHost.waitFor(() -> VideoMatchManager.getInstance().isMatching());
        return waiting;
    }

    private static Intent dateScreenOpened() throws Exception {
        Intent[] next = new Intent[1];
        TestHost.waitFor(() -> (next[0] = TestHost.nextStarted()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(VideoDateActivity.class.getName()));
        return next[0];
    }

    private static RtcEngine joinAsPeer(String channel, long uid) {
        RtcEngine engine = RtcEngine.create(RuntimeEnvironment.getApplication(), "app", new IRtcEngineEventHandler() {});
        engine.enableAudio();
        engine.joinChannel(null, channel, "", (int) uid);
        return engine;
    }

    private static int freeMatchesLeft(String token) throws Exception {
        String config = call(token, "/xchat/user/userApi/GetVideoMatchConfig", "");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"leftMatchCounts\":(\\d+)").matcher(config);
        assertTrue(config, m.find());
        return Integer.parseInt(m.group(1));
    }

    /** Job 15: waiting → paired with a waiting host → MATCH_CALL → date screen, call on; paid once. */
    @Test
    public void userIsMatchedWithAWaitingHostAndPaysTheMatchOnce() throws Exception {
        State.User u = user("Uma", 1, false);
        State.User h = user("Hana", 2, true);
        String hostToken = server.state.openSession(h);
        String userToken = signIn(u);
        int freeBefore = freeMatchesLeft(userToken);
        ActivityController<VideoMatchWaitingActivity> waiting = startWaiting();

        call(hostToken, "/xchat/user/userApi/GetVideoMatchUsers", "filter_sex=0");

        TestHost.waitFor(() -> waiting.get().isFinishing());
        Intent dateIntent = dateScreenOpened();
        assertEquals(h.user_id, VideoMatchManager.getInstance().getMatchInfo().getUserBase().getUserId());
        ActivityController<VideoDateActivity> date = Robolectric.buildActivity(VideoDateActivity.class, dateIntent).setup();
        String channel = VideoMatchManager.getInstance().getMatchInfo().getChannelId();
        RtcEngine hostEngine = joinAsPeer(channel, h.user_id);
        TestHost.waitFor(() -> date.get().findViewById(R.id.tv_status).getVisibility() == View.GONE);
        TestHost.waitFor(() -> {
            try {
                return freeMatchesLeft(userToken) == freeBefore - 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // asking again for the same match does not charge again
        call(userToken, "/xchat/user/userApi/VideoMatchCharge", "channel_id=" + channel);
        assertEquals(freeBefore - 1, freeMatchesLeft(userToken));

        TestHost.tap(date.get().findViewById(R.id.tv_hangup));
        TestHost.waitFor(() -> date.get().isFinishing());
        TestHost.waitFor(() -> !VideoMatchManager.getInstance().isInVideoCall());
        hostEngine.leaveChannel();
    }

    /** Job 16: a waiting host gets the user, accepts on the date screen; the user's hang-up ends it. */
    @Test
    public void hostAcceptsTheMatchedUserAndTheCallEndsWhenTheUserHangsUp() throws Exception {
        State.User u = user("Ugo", 1, false);
        State.User h = user("Hedy", 2, true);
        String userToken = server.state.openSession(u);
        signIn(h);
        startWaiting();

        call(userToken, "/xchat/user/userApi/GetVideoMatchUsers", "filter_sex=0");

        Intent dateIntent = dateScreenOpened();
        assertEquals(u.user_id, VideoMatchManager.getInstance().getMatchInfo().getUserBase().getUserId());
        String channel = VideoMatchManager.getInstance().getMatchInfo().getChannelId();
        RtcEngine userEngine = joinAsPeer(channel, u.user_id);
        ActivityController<VideoDateActivity> date = Robolectric.buildActivity(VideoDateActivity.class, dateIntent).setup();
        TestHost.waitFor(() -> date.get().findViewById(R.id.ll_stage).getVisibility() == View.VISIBLE);
        TestHost.tap(date.get().findViewById(R.id.tv_accept));
        TestHost.waitFor(() -> date.get().findViewById(R.id.tv_status).getVisibility() == View.GONE);

        call(userToken, "/xchat/user/userApi/VideoMatchHangup",
                "channel_id=" + channel + "&target_user_id=" + h.user_id + "&duration=30&hang_up_type=1");
        userEngine.leaveChannel();

        TestHost.waitFor(() -> date.get().isFinishing());
        TestHost.waitFor(() -> !VideoMatchManager.getInstance().isInVideoCall());
    }

    /** Job 17: an ended match shows in the history with the peer's name and the call's length. */
    @Test
    public void historyListsAnEndedMatch() throws Exception {
        State.User u = user("Ivo", 1, false);
        State.User h = user("Jade", 2, true);
        String ut = server.state.openSession(u);
        String ht = server.state.openSession(h);
        call(ut, "/xchat/user/userApi/GetVideoMatchUsers", "filter_sex=0");
        call(ht, "/xchat/user/userApi/GetVideoMatchUsers", "filter_sex=0");
        // the channel is the server's newest match_N that this user is part of
        boolean ended = false;
        for (int c = 1; c < 50 && !ended; c++) {
            ended = call(ut, "/xchat/user/userApi/VideoMatchHangup", "channel_id=match_" + c
                    + "&target_user_id=" + h.user_id + "&duration=65&hang_up_type=1").contains("validMatch");
        }
        assertTrue(ended);
        UserInfo info = new UserInfo();
        info.userId = u.user_id;
        info.token = ut;
        UserManager.getInstance().updateUser(info);

        ActivityController<VideoHistoryActivity> history = Robolectric.buildActivity(VideoHistoryActivity.class).setup();
        RecyclerView list = history.get().findViewById(R.id.recycler_view);
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getLayoutManager().findViewByPosition(0);
        assertNotNull(row);
        assertEquals("Jade", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("01:05", ((TextView) row.findViewById(R.id.time)).getText().toString());
    }

    /** Job 15's rules: a sex-filtered match needs diamonds; a second start while waiting is refused. */
    @Test
    public void filteredMatchWithoutDiamondsAndDoubleStartAreRefused() throws Exception {
        State.User u = user("Otto", 1, false);
        String token = server.state.openSession(u);

        String filtered = call(token, "/xchat/user/userApi/GetVideoMatchUsers", "filter_sex=2");
        assertTrue(filtered, filtered.contains("\"code\":6000"));

        call(token, "/xchat/user/userApi/GetVideoMatchUsers", "filter_sex=0");
        String again = call(token, "/xchat/user/userApi/GetVideoMatchUsers", "filter_sex=0");
        assertTrue(again, again.contains("\"code\":6024"));
        call(token, "/xchat/user/userApi/VideoMatchCancel", "");
    }
}
