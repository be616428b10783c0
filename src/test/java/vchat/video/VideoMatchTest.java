/*
 * Drives the app under Robolectric against a local server to check random video matching: the
 * match tab, the waiting and matching screens, the date screen on the user and host side, the
 * match history, and how the server charges and refuses matches. The other phone is played by
 * call, which posts forms with another session's token straight to the server, and by an RtcEngine
 * that joins the match channel as the peer. The server and the home controller are static and
 * shared by all tests, so signOut resets the singleton managers and several tests cancel their
 * queue entry before they end.
 */
package vchat.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.alibaba.android.arouter.launcher.ARouter;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.rong.imlib.RongIMClient;
import localserver.LocalServer;
import localserver.MatchApi;
import localserver.PayApi;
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
import vchat.common.widget.dialog.TopUpMatchTimesDialog;
import vchat.common.widget.dialog.VipGuideDialog;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.video.activity.VideoDateActivity;
import vchat.video.activity.VideoHistoryActivity;
import vchat.video.activity.VideoMatchWaitingActivity;
import vchat.video.activity.VideoMatchingActivity;

/** Jobs 15–17: random video matching from the match tab, user side and host side, and the history. */
@RunWith(RobolectricTestRunner.class)
public class VideoMatchTest {

    /**
     * One server for the whole class, set once in startServer; its state keeps users, sessions,
     * queues and records between tests.
     */
    private static LocalServer server;
    /**
     * Set by matchTab and read by tests that need the main activity, such as the ARouter
     * navigation and the pause and resume that refreshes the tab.
     */
    private static ActivityController<MainActivity> home;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    @After
    public void signOut() {
        // VideoMatchManager and UserManager are singletons that outlive each test, so the match
        // state and the signed-in user are reset here before the next test signs in someone else.
        TestHost.end();
        // the waiting screen, never destroyed here, would leave matching on for the next test
        VideoMatchManager.getInstance().setMatchEnabled(false);
        VideoMatchManager.getInstance().clearMatch();
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    /** What another phone (the peer) asks the server. */
    static String call(String token, String path, String form) {
        // A path that starts with a slash is used as given; any other name is put under the user
        // API, so "GetVideoMatchUsers" becomes server url +
        // "/xchat/user/userApi/GetVideoMatchUsers".
        HttpRequest r = HttpRequest.newBuilder(URI.create(System.getProperty("vchat.server.url")
                        + (path.startsWith("/") ? path : "/xchat/user/userApi/" + path)))
                .header("Content-Type", "application/x-www-form-urlencoded").header("token", token)
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        try {
            // The body is returned whatever the HTTP status, so callers check the JSON code field
            // themselves.
            return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            // Wrapping the failure in an AssertionError makes a network error fail the test with
            // its cause, without checked exceptions at each caller.
            throw new AssertionError(e);
        }
    }

    /**
     * Every test passes sex 1 and type 0 for the user side and sex 2 and type 1 for the host side.
     */
    static State.User user(String name, int sex, int type) {
        State.User u = server.state.newUser();
        u.nickname = name;
        u.sex = sex;
        u.user_type = type;
        return u;
    }

    /** Signs the app in as the user, starts it and opens the video match tab; returns the tab. */
    static Fragment matchTab(State.User u) throws Exception {
        UserInfo info = new UserInfo();
        info.userId = u.user_id;
        info.nickname = u.nickname;
        info.sex = u.sex;
        info.userType = u.user_type;
        info.ryId = u.ry_id;
        info.ryToken = "im:" + u.ry_id;
        // A fresh server session is opened for the app's user, separate from any token the test
        // holds for the same user.
        info.token = server.state.openSession(u);
        UserManager.getInstance().updateUser(info);
        TestHost.launch();
        // A one-slot array lets the lambda below store the intent it finds, since a lambda can
        // only capture effectively final locals.
        android.content.Intent[] next = new android.content.Intent[1];
        TestHost.waitFor(() -> (next[0] = TestHost.nextStarted()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // setup runs the full create, start and resume cycle, and keeping the controller lets a
        // later test pause and resume it.
        home = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        // The tab is only tapped once the IM client reports CONNECTED, so the match screens never
        // start while sign-in is still in progress.
        TestHost.waitFor(() -> RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        TestHost.tap(home.get().findViewById(vchat.faceme.R.id.main_tab_video));
        Fragment tab = home.get().getSupportFragmentManager().findFragmentByTag("main_tab_1");
        // The fragment is found as soon as the tab is tapped, but its view may not exist yet, and
        // callers look up views in it right away.
        TestHost.waitFor(() -> tab.getView() != null);
        return tab;
    }

    /** Taps the tab's start button and waits until the app is in the server's queue. */
    static VideoMatchWaitingActivity startMatching(Fragment tab) throws Exception {
        TestHost.tap(tab.getView().findViewById(vchat.contacts.R.id.locale_view));
        VideoMatchWaitingActivity waiting = TestHost.follow(VideoMatchWaitingActivity.class);
        // Returning only once isMatching is true means the server holds the app in its queue, so a
        // peer request sent after this call can be paired with it.
        TestHost.waitFor(() -> VideoMatchManager.getInstance().isMatching());
        return waiting;
    }

    /** The peer's app joins once the date screen is in the channel and listens to it. */
    static RtcEngine joinAsPeer(VideoDateActivity date, String channel, long uid) throws Exception {
        ViewGroup remote = date.findViewById(R.id.remote_view);
        // A child in the remote view is taken as the sign that the date screen is in the channel;
        // joining earlier could happen before the app listens.
        TestHost.waitFor(() -> remote.getChildCount() > 0);
        RtcEngine engine = RtcEngine.create(RuntimeEnvironment.getApplication(), "app", new IRtcEngineEventHandler() {});
        // The long user id is cast to int for the engine's uid, so the peer appears under its own
        // id.
        engine.joinChannel(null, channel, "", (int) uid);
        return engine;
    }

    static boolean shows(Fragment tab, Class<?> dialog) {
        // Dialogs are looked up in the tab's parent fragment manager, where they sit beside the
        // tab; with no fragments anyMatch gives false.
        return tab.getParentFragmentManager().getFragments().stream().anyMatch(dialog::isInstance);
    }

    /** Job 15: match tab → waiting → paired with a host → date, the host joins, a free match is paid, hang up. */
    @Test
    public void userIsPairedWithAHostTalksIsChargedAndHangsUp() throws Exception {
        State.User u = user("Uma", 1, 0);
        State.User h = user("Hana", 2, 1);
        String hostToken = server.state.openSession(h);
        Fragment tab = matchTab(u);
        VideoMatchWaitingActivity waiting = startMatching(tab);

        // The host's own match request, sent while the user waits in the queue, is what pairs the
        // two.
        call(hostToken, "GetVideoMatchUsers", "filter_sex=0");

        VideoDateActivity date = TestHost.follow(VideoDateActivity.class);
        assertTrue(waiting.isFinishing());
        assertEquals(h.user_id, VideoMatchManager.getInstance().getMatchInfo().getUserBase().getUserId());
        RtcEngine hostEngine = joinAsPeer(date, MatchApi.channelOf(server, h.user_id), h.user_id);
        // The status line hiding is taken as the sign that the host's video has arrived.
        TestHost.waitFor(() -> date.findViewById(R.id.tv_status).getVisibility() == View.GONE);
        String token = UserManager.getInstance().getUser().token;
        // The trailing comma keeps a count such as 20 or 25 from matching; polling is needed
        // because the charge follows the connection by some time.
        TestHost.waitFor(() -> call(token, "GetVideoMatchConfig", "").contains("\"leftMatchCounts\":2,"));

        TestHost.tap(date.findViewById(R.id.tv_hangup));
        TestHost.waitFor(date::isFinishing);
        hostEngine.leaveChannel();
        // After hanging up, a non-VIP user is expected to see the VIP guide over the tab.
        TestHost.waitFor(() -> shows(tab, VipGuideDialog.class));
        assertTrue(call(hostToken, "GetVideoMatchRecord", "").contains("Uma"));
    }

    /** Job 15 on the matching screen: its match button queues the user and shows the matching state. */
    @Test
    public void matchingScreensButtonQueuesTheUser() throws Exception {
        matchTab(user("Mona", 1, 0));
        String token = UserManager.getInstance().getUser().token;
        // The matching screen is opened by its route instead of a tap, from the home activity as
        // context.
        ARouter.getInstance().build("/video/match/matching").navigation(home.get());
        VideoMatchingActivity screen = TestHost.follow(VideoMatchingActivity.class);
        TextView freeMatches = screen.findViewById(R.id.tv_tips);
        // The tips text fills once the screen has loaded the user's free matches, so the tap below
        // does not race that load.
        TestHost.waitFor(() -> freeMatches.getText().length() > 0);

        TestHost.tap(screen.findViewById(R.id.iv_video_match));
        TestHost.waitFor(() -> screen.findViewById(R.id.iv_video_match).getVisibility() == View.GONE);
        // A second request from a session already in the queue gets code 6024, which shows that
        // the button queued the user.
        assertTrue(call(token, "GetVideoMatchUsers", "filter_sex=0").contains("\"code\":6024"));
        // The server is shared by all tests, so the queue entry is cancelled to keep it from
        // pairing with a later test's users.
        call(token, "VideoMatchCancel", "");
    }

    /** Job 16: a host waits on the match tab, takes the matched user, the user hangs up; the day's tasks count it. */
    @Test
    public void hostTakesTheMatchedUserAndTheTasksCountTheMatch() throws Exception {
        State.User u = user("Ugo", 1, 0);
        State.User h = user("Hedy", 2, 1);
        String userToken = server.state.openSession(u);
        Fragment tab = matchTab(h);
        TextView matches = tab.getView().findViewById(vchat.contacts.R.id.tvVideo2);
        // The host's daily task label must read 0/10 before the match, so the later 1/10 can only
        // come from this match.
        TestHost.waitFor(() -> "0/10".contentEquals(matches.getText()));
        startMatching(tab);

        call(userToken, "GetVideoMatchUsers", "filter_sex=0");

        VideoDateActivity date = TestHost.follow(VideoDateActivity.class);
        assertEquals(u.user_id, VideoMatchManager.getInstance().getMatchInfo().getUserBase().getUserId());
        // Only the host side shows the stage with accept and refuse buttons, and it must be
        // visible before the tap.
        TestHost.waitFor(() -> date.findViewById(R.id.ll_stage).getVisibility() == View.VISIBLE);
        TestHost.tap(date.findViewById(R.id.tv_accept));
        String channel = MatchApi.channelOf(server, u.user_id);
        RtcEngine userEngine = joinAsPeer(date, channel, u.user_id);
        TestHost.waitFor(() -> date.findViewById(R.id.tv_status).getVisibility() == View.GONE);

        // The user hangs up through the server after 30 seconds, and the host's date screen must
        // close in response.
        call(userToken, "VideoMatchHangup", "channel_id=" + channel + "&duration=30");
        userEngine.leaveChannel();
        TestHost.waitFor(date::isFinishing);
        // Pausing and resuming the main activity gives the tab a reason to load its counts again.
        home.pause().resume();
        TestHost.waitFor(() -> "1/10".contentEquals(matches.getText()));
        assertTrue(call(userToken, "GetVideoMatchRecord", "").contains("Hedy"));
    }

    /** Job 17: the match tab's history lists an ended match with the peer and its length, blurred for non-VIP. */
    @Test
    public void historyListsAnEndedMatchBlurredForNonVip() throws Exception {
        State.User u = user("Ivo", 1, 0);
        State.User h = user("Jade", 2, 1);
        String ut = server.state.openSession(u);
        // Pairing happens without the app: the host queues first, then the user's request takes
        // the host.
        call(server.state.openSession(h), "GetVideoMatchUsers", "filter_sex=0");
        call(ut, "GetVideoMatchUsers", "filter_sex=0");
        // A 65 second duration is expected to count as a valid match; the history below shows it
        // as 01:05, one minute and five seconds.
        assertTrue(call(ut, "VideoMatchHangup", "channel_id=" + MatchApi.channelOf(server, u.user_id) + "&duration=65")
                .contains("\"validMatch\":true"));

        Fragment tab = matchTab(u);
        TestHost.tap(tab.getView().findViewById(vchat.contacts.R.id.iv_history));
        VideoHistoryActivity history = TestHost.follow(VideoHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.recycler_view);
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The list is measured and laid out by hand so that getChildAt(0) returns a bound row and
        // not null.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        assertEquals("Jade", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("01:05", ((TextView) list.getChildAt(0).findViewById(R.id.time)).getText().toString());
        View blur = history.findViewById(R.id.blurView);
        TestHost.waitFor(() -> blur.getVisibility() == View.VISIBLE);
        assertTrue("the blur is painted over the rows: nothing of them shows through", blur.isOpaque());
    }

    /** Job 15's limits: out of free matches and diamonds the tab offers match times; the server refuses too. */
    @Test
    public void outOfMatchTimesTheTabOffersTopUpAndTheServerRefuses() throws Exception {
        State.User u = user("Otto", 1, 0);
        // With 3 free matches used, the user is out of free matches; the wallet stays empty until
        // setWallet further down.
        MatchApi.setFreeMatchesUsed(server, u.user_id, 3);
        Fragment tab = matchTab(u);
        String token = UserManager.getInstance().getUser().token;
        TextView price = tab.getView().findViewById(vchat.contacts.R.id.price_match);
        // The start button is tapped only after the price of 20 arrives, so the tab decides with
        // the server's price.
        TestHost.waitFor(() -> "20".contentEquals(price.getText())); // the server's match price has come
        TestHost.tap(tab.getView().findViewById(vchat.contacts.R.id.locale_view));
        TestHost.waitFor(() -> shows(tab, TopUpMatchTimesDialog.class));
        // No activity starts, so the waiting screen is not opened when the dialog is offered.
        assertNull(TestHost.nextStarted());
        assertTrue(call(token, "GetVideoMatchUsers", "filter_sex=0").contains("\"code\":6000"));

        // 59 diamonds are enough for a match at 20 but not for the sex-filtered match, which the
        // charging loop shows costs 60 (80 down to 20).
        PayApi.setWallet(server, u.user_id, 59, 0);
        assertTrue(call(token, "GetVideoMatchUsers", "filter_sex=2").contains("\"code\":6000"));
        assertTrue(call(token, "GetVideoMatchUsers", "filter_sex=0").contains("\"code\":0"));
        // The same request again answers 6024 because the previous one already put the user in the
        // queue.
        assertTrue(call(token, "GetVideoMatchUsers", "filter_sex=0").contains("\"code\":6024"));
        call(token, "VideoMatchCancel", "");
    }

    /** Job 15: cancelling on the waiting screen takes the user out of the queue, so a host that comes is not paired. */
    @Test
    public void cancelWhileWaitingLeavesTheQueue() throws Exception {
        State.User u = user("Cora", 1, 0);
        String hostToken = server.state.openSession(user("Hal", 2, 1));
        VideoMatchWaitingActivity waiting = startMatching(matchTab(u));

        TestHost.tap(waiting.findViewById(R.id.tv_cancel));
        TestHost.waitFor(waiting::isFinishing);
        assertFalse(VideoMatchManager.getInstance().isMatching());

        // The first request would pair the host with the user if the user were still queued; the
        // second answering 6024 shows the host itself was queued instead.
        call(hostToken, "GetVideoMatchUsers", "filter_sex=0");
        assertTrue(call(hostToken, "GetVideoMatchUsers", "filter_sex=0").contains("\"code\":6024"));
        call(hostToken, "VideoMatchCancel", "");
        // No channel exists for the user, which confirms no pairing took place.
        assertNull(MatchApi.channelOf(server, u.user_id));
    }

    /** Job 16: a host who refuses the incoming match closes the date; nothing is recorded and the user may match again. */
    @Test
    public void hostRefusesTheMatch() throws Exception {
        State.User u = user("Rex", 1, 0);
        String userToken = server.state.openSession(u);
        startMatching(matchTab(user("Rita", 2, 1)));
        call(userToken, "GetVideoMatchUsers", "filter_sex=0");
        VideoDateActivity date = TestHost.follow(VideoDateActivity.class);
        TestHost.waitFor(() -> date.findViewById(R.id.ll_stage).getVisibility() == View.VISIBLE);

        TestHost.tap(date.findViewById(R.id.tv_refuse));

        TestHost.waitFor(date::isFinishing);
        // Polled because the refusal reaches the server some time after the date closes; with no
        // duration sent, the match is not valid.
        TestHost.waitFor(() -> call(userToken, "VideoMatchHangup", "channel_id=" + MatchApi.channelOf(server, u.user_id))
                .contains("\"validMatch\":false"));
        assertFalse(call(userToken, "GetVideoMatchRecord", "").contains("Rita"));
        // Code 0 shows the user can queue again after the refusal.
        assertTrue(call(userToken, "GetVideoMatchUsers", "filter_sex=0").contains("\"code\":0"));
        call(userToken, "VideoMatchCancel", "");
    }

    /** Charging: one charge a match; free matches first, then bought match times, then diamonds; a sex filter costs more. */
    @Test
    public void eachMatchIsChargedOnceInTheCodesOrder() throws Exception {
        State.User u = user("Pia", 1, 0);
        String ut = server.state.openSession(u);
        String ht = server.state.openSession(user("Hope", 2, 1));
        MatchApi.setFreeMatchesUsed(server, u.user_id, 3);
        PayApi.setWallet(server, u.user_id, 100, 0);
        // One free match is reported before the loop starts, and the first pass spends it.
        assertTrue(call(ut, "VideoMatchFreeTimes", "").contains("\"free_match_count\":1"));
        // Worked through: pass one uses the free match and leaves 100 diamonds; pass two, filter
        // 0, takes 20 to reach 80; pass three, filter 2, takes 60 to reach 20.
        String[] expected = {"\"balance\":100,\"free_video_times\":0,\"free_match_count\":0",
                "\"balance\":80,", "\"balance\":20,"};
        int[] filters = {0, 0, 2};
        for (int i = 0; i < 3; i++) {
            // The host queues first in each pass, so the user's request that follows is paired
            // with the host.
            call(ht, "GetVideoMatchUsers", "filter_sex=0");
            call(ut, "GetVideoMatchUsers", "filter_sex=" + filters[i]);
            String channel = "channel_id=" + MatchApi.channelOf(server, u.user_id);
            // A charge request from the host's session is answered with code 6012, so only the
            // user side pays.
            assertTrue(call(ht, "VideoMatchCharge", channel).contains("\"code\":6012"));
            call(ut, "VideoMatchCharge", channel);
            // The repeated charge checks one charge a match: the expected balance falls only once
            // for each pass.
            call(ut, "VideoMatchCharge", channel);
            String wallet = call(ut, "/xchat/paycenter/payCenterApi/GetVipInfo", "");
            assertTrue(wallet, wallet.contains(expected[i]));
            // Hanging up ends the match so the next pass pairs the same two users again on a new
            // channel.
            call(ut, "VideoMatchHangup", channel);
        }
    }
}
