package vchat.video.induce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;


import java.util.HashMap;
import java.util.Map;

import localserver.LocalServer;
import localserver.PayApi;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vchat.common.manager.UserManager;
import vchat.common.widget.dialog.CommonDialog;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.video.R;
import vchat.video.v2.FaceVideo2Activity;

/**
 * Job 18: the quick video match shows the day's hosts one by one with their clip; calling one that
 * takes the call rings a host online through the video call. The page is the home screen's last tab.
 */
@RunWith(RobolectricTestRunner.class)
public class InduceMatchTest {

    /**
     * Shared by every test in the class; set once before any of them runs.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    @After
    public void signOut() {
        // the call screen is not opened here: end the call it was given
        vchat.common.call.CallManager.getInstance().cancelCall();
        UserManager.getInstance().logout();
        io.rong.imlib.RongIMClient.getInstance().logout();
    }

    /**
     * A host: sex 2, user_type 1, and a heartbeat of now so she reads as just seen, with one
     * type-1 clip whose URL carries her name.
     */
    private static State.User host(String name) {
        State.User h = server.state.newUser();
        h.nickname = name;
        h.sex = 2;
        h.user_type = 1;
        h.lastHeartbeat = System.currentTimeMillis();
        Map<String, Object> clip = new HashMap<>();
        clip.put("type", 1);
        clip.put("file", "http://127.0.0.1/" + name + ".mp4");
        h.background.add(clip);
        return h;
    }

    @Test
    public void hostsAreShownInTurnAndCallingOneRingsAHostOnline() throws Exception {
        // one time in five a host turns the call down and the next one shows: six give six tries
        @SuppressWarnings("unchecked")
        Map<String, Object> common = (Map<String, Object>) server.state.config.get("common_config");
        common.put("hiyoo_new_video_match_free_count", 6);
        // One host per try below. The names must differ, because the loop sees the next host only
        // by the shown name changing.
        for (String host : new String[]{"Gina", "Gwen", "Gail", "Gem", "Gia", "Gus"}) {
            host(host);
        }
        State.User me = server.state.newUser();
        me.sex = 1;
        PayApi.setWallet(server, me.user_id, 500, 0);
        TestHost.signIn(me);
        TestHost.launch();
        MainActivity home = TestHost.follow(MainActivity.class);
        TestHost.tap(home.findViewById(vchat.faceme.R.id.main_tab_induce));
        InduceMatchFragment fragment = (InduceMatchFragment) home.getSupportFragmentManager()
                .findFragmentByTag("main_tab_" + MainActivity.TAB_INDUCE);
        // The tab's fragment gets its view later than the tap, so requireView() below waits on
        // this.
        TestHost.waitFor(() -> fragment.getView() != null);

        TextView name = fragment.requireView().findViewById(R.id.user_name);
        // a fresh, busy JVM can take longer than one wait to show the day's first host
        for (int tries = 0; tries < 3 && name.getText().length() == 0; tries++) {
            TestHost.tap(fragment.requireView().findViewById(R.id.start_match_btn));
            try {
                TestHost.waitFor(() -> name.getText().length() > 0);
            } catch (AssertionError slow) {
                // tap again and wait once more
            }
        }
        // After three taps with no host shown, the test fails here.
        assertTrue(name.getText().length() > 0);
        boolean asked = false;
        // Each refusal shows the next host. The loop stops as soon as a confirm dialog appears,
        // and gives up after six hosts.
        for (int tries = 0; tries < 6 && !asked; tries++) {
            // Taken before the tap so the wait can tell a new host from the old one.
            String shown = name.getText().toString();
            TestHost.tap(fragment.requireView().findViewById(R.id.video_call_btn));
            // she takes the call and, on mobile data, the app asks first
            TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog || !shown.contentEquals(name.getText()));
            asked = ShadowDialog.getLatestDialog() instanceof CommonDialog;
        }
        TestHost.tap(ShadowDialog.getLatestDialog().findViewById(vchat.common.R.id.common_dialog_confirm));
        // A one-element array lets the lambda hand the started intent back.
        Intent[] call = new Intent[1];
        TestHost.waitFor(() -> (call[0] = TestHost.nextStarted()) != null);
        assertEquals(FaceVideo2Activity.class.getName(), call[0].getComponent().getClassName());
    }
}
