/*
 * Drives a signed-in user's settings screen against a local server shared with RoomManagerTest.
 * Each test creates users in the server's state, signs one in through TestHost, reaches
 * MainActivity and builds SettingActivity. It then taps views and waits for the screen or the
 * server to show the result. Server-side checks go through ask, which opens a fresh session for
 * the given user and posts a form to the user API. The @After hook ends the host and logs out, so
 * each test starts signed out.
 */
package vchat.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.HttpURLConnection;
import java.net.URL;

import com.google.gson.JsonObject;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vchat.account.R;
import vchat.account.login.view.LoginActivity;
import vchat.account.login.view.SettingActivity;
import vchat.common.manager.UserManager;
import vchat.common.voice.manager.RoomManagerTest;
import vchat.contacts.block.BlockListActivity;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/** Job 9: settings — binding an invite code (own and unknown codes refused), logging out, the blocked list, the log upload. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Copied from RoomManagerTest once per class, after that class has started its server.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Must run before the next line, which copies the field this call sets.
        RoomManagerTest.startServer();
        server = RoomManagerTest.server;
    }

    @After
    public void signOut() {
        // The host is ended before the local login is cleared, so the next test starts with no
        // screen and no user.
        TestHost.end();
        UserManager.getInstance().logout();
    }

    /**
     * Creates a server user with a nickname and sex 1; the app knows nothing of this user until
     * settingsOf signs it in.
     */
    private static State.User user(String nickname) {
        State.User user = server.state.newUser();
        user.nickname = nickname;
        user.sex = 1;
        return user;
    }

    /** What the server answers the user's phone at the endpoint: its data. */
    private static JsonObject ask(State.User user, String endpoint, String form) throws Exception {
        // Opens a new session on each call, so the answer is what this user sees, whatever the
        // app's own session is.
        return RoomManagerTest.call(server.state.openSession(user), "/xchat/user/userApi/" + endpoint, form);
    }

    /** A user's own invite code, as the server tells that user. */
    private static String inviteCodeOf(State.User user) throws Exception {
        return ask(user, "GetInvitee", "").get("invite_code").getAsString();
    }

    /**
     * The user must be signed in and home reached before SettingActivity is built, so the screen
     * starts with a logged-in user.
     */
    private static SettingActivity settingsOf(State.User me) throws Exception {
        TestHost.signIn(me);
        TestHost.launch();
        TestHost.follow(MainActivity.class);
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static void submit(SettingActivity settings, String code) throws InterruptedException {
        ((EditText) settings.findViewById(R.id.et_code)).setText(code);
        TestHost.tap(settings.findViewById(R.id.tv_go));
        // the Go button takes one tap per 500 ms
        Thread.sleep(600);
        TestHost.waitFor(() -> true);
    }

    @Test
    public void ownAndUnknownCodesAreRefusedAnotherUsersCodeBindsAndLogoutReturnsToLogin() throws Exception {
        State.User me = user("Bea");
        State.User inviter = user("Cal");
        String myCode = inviteCodeOf(me);
        String theirCode = inviteCodeOf(inviter);
        SettingActivity settings = settingsOf(me);
        // invite_been becomes visible only once a code is bound, so the test uses it as the sign
        // of success.
        View bound = settings.findViewById(R.id.invite_been);

        // First an unknown code, then the user's own code; after both, the bound view must still
        // be hidden.
        submit(settings, "ZZZZZZZ");
        submit(settings, myCode);
        assertTrue(bound.getVisibility() != View.VISIBLE);

        // had either code been bound, this one would be refused as a second binding
        submit(settings, theirCode.toLowerCase());
        TestHost.waitFor(() -> bound.getVisibility() == View.VISIBLE);
        // The bound inviter's nickname is shown, the one given to user("Cal").
        assertEquals("Cal", ((TextView) settings.findViewById(R.id.tv_anchor_name)).getText().toString());

        // Dialogs left by the submissions are closed, so that after the logout tap the latest
        // dialog is the confirmation.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        // Drains the record of started screens, so follow(LoginActivity.class) below meets the
        // login screen and not an earlier start.
        while (TestHost.nextStarted() != null) {
            // what the screens opened so far is not this job's concern
        }
        TestHost.tap(settings.findViewById(R.id.logout));
        // Logging out asks for confirmation; tapping the confirm button of the latest dialog
        // completes it.
        TestHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tips_dialog_confirm));
        TestHost.follow(LoginActivity.class);
        assertFalse(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void blockedUserIsListedAndUnblockedFromThere() throws Exception {
        State.User me = user("Bea");
        State.User dan = user("Dan");
        // The block is made on the server before the app signs in, so the list screen must load it
        // from there.
        ask(me, "ToggleBlock", "target_id=" + dan.user_id);
        SettingActivity settings = settingsOf(me);
        while (TestHost.nextStarted() != null) {
            // what the screens opened so far is not this job's concern
        }
        TestHost.tap(settings.findViewById(R.id.blocked));
        BlockListActivity blocked = TestHost.follow(BlockListActivity.class);
        RecyclerView list = blocked.findViewById(vchat.contacts.R.id.block_list);
        // One entry, Dan, once the list has loaded.
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // A RecyclerView creates no row views until it is measured and laid out; a 1080 by 1920
        // layout gives the first row a place, so getChildAt(0) is not null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TestHost.tap(list.getChildAt(0).findViewById(vchat.contacts.R.id.block_remove));
        // The empty view appears once the only entry is removed.
        TestHost.waitFor(() -> blocked.findViewById(vchat.contacts.R.id.block_empty).getVisibility() == View.VISIBLE);
        // Also checked on the server, so the unblock is known to have reached it and not only the
        // list.
        assertEquals(0, ask(me, "GetBlockList", "").getAsJsonArray("list").size());
    }

    @Test
    public void fiveQuickTapsOnTheVersionUploadTheLog() throws Exception {
        State.User me = user("Eve");
        SettingActivity settings = settingsOf(me);
        // Five taps in a row on the version start the log upload.
        for (int tap = 0; tap < 5; tap++) {
            TestHost.tap(settings.findViewById(R.id.version));
        }
        // The upload is expected under the user's id in the default folder; the server is polled
        // until it answers 200 for that path.
        URL log = new URL(server.baseUrl + "/vchat-oss/default/" + me.user_id + "/log.zip");
        TestHost.waitFor(() -> {
            try {
                return ((HttpURLConnection) log.openConnection()).getResponseCode() == 200;
            } catch (java.io.IOException e) {
                // An IO failure fails the test at once instead of being polled again.
                throw new AssertionError(e);
            }
        });
    }
}
