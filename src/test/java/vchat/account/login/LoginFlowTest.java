/*
 * Robolectric tests that drive the real login screens against a local server obtained from
 * TestHost. Each test launches the app, follows the activities it opens and taps their views, then
 * checks UserManager's login state and the server's state. The server is shared by all tests, and
 * each test ends signed out.
 */
package vchat.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.account.R;
import vchat.account.login.bean.Information;
import vchat.account.login.view.FillInformationActivity;
import vchat.account.login.view.LoginActivity;
import vchat.account.login.view.LoginCodeActivity;
import vchat.account.login.view.LoginMobileActivity;
import vchat.account.login.view.SelectGenderActivity;
import vchat.common.manager.UserManager;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/** Jobs 1–3: the start, logging in with Facebook or Google, and with a phone number and its SMS code. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /**
     * One server for the whole class, so users and SMS codes left by one test are still present
     * for the next; each test uses its own phone number or account id.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    @After
    public void signOut() {
        // Ends the host's app session before the logout, so the next test starts signed out.
        TestHost.end();
        UserManager.getInstance().logout();
    }

    /**
     * The code field (icv) is a container, so this searches depth first for the first EditText and
     * returns null when there is none.
     */
    private static EditText codeInput(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = codeInput(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the server sent to the phone; no SMS leaves this machine. */
    private static String codeSentTo(String mobile) {
        // The server keys codes by dial code plus number, so the match is on the key's end, for
        // example 5550101 matches 665550101. It throws AssertionError if no code was sent.
        return server.state.smsCodes.entrySet().stream().filter(e -> e.getKey().endsWith(mobile))
                .findFirst().orElseThrow(AssertionError::new).getValue();
    }

    /** Start → login → phone → code: the screens the app opens, up to the code screen. */
    private LoginCodeActivity askForCode(String mobile) throws Exception {
        TestHost.launch();
        LoginActivity login = TestHost.follow(LoginActivity.class);
        TestHost.tap(login.findViewById(R.id.tvMore));
        TestHost.tap(login.findViewById(R.id.phone));
        LoginMobileActivity phone = TestHost.follow(LoginMobileActivity.class);
        // no SIM country here: the screen offers its default dial code
        TextView district = phone.findViewById(R.id.tv_district);
        // Waits for the default code before typing, so the number is sent with it.
        TestHost.waitFor(() -> "+66".contentEquals(district.getText()));
        ((EditText) phone.findViewById(R.id.et_mobile)).setText(mobile);
        TestHost.tap(phone.findViewById(R.id.tv_next));
        return TestHost.follow(LoginCodeActivity.class);
    }

    @Test
    public void newUserLogsInWithTheSmsCodeAndIsAskedForAProfile() throws Exception {
        LoginCodeActivity codeScreen = askForCode("5550101");
        String sent = codeSentTo("5550101");
        // Confirms that the key the code was filed under is the dial code joined to the number.
        assertEquals("the code went to country_code 66", sent, server.state.smsCodes.get("665550101"));

        // Filling the code view is enough to submit it; no button is tapped.
        codeInput(codeScreen.findViewById(R.id.icv)).setText(sent);

        TestHost.follow(FillInformationActivity.class);
        assertTrue(UserManager.getInstance().isLoggedIn());
        // After a successful login, the used code is no longer held by the server.
        assertFalse(server.state.smsCodes.containsValue(sent));
    }

    @Test
    public void wrongCodeIsRefusedAndTheUserStaysOnTheCodeScreen() throws Exception {
        LoginCodeActivity codeScreen = askForCode("5550102");
        String sent = codeSentTo("5550102");
        // Chooses a code that surely differs from the one sent.
        String wrong = sent.equals("0000") ? "1111" : "0000";

        codeInput(codeScreen.findViewById(R.id.icv)).setText(wrong);
        // The screen clears the input on refusal; waiting for it to be empty is how the refusal is
        // detected.
        TestHost.waitFor(() -> codeInput(codeScreen.findViewById(R.id.icv)).getText().length() == 0);

        assertFalse(UserManager.getInstance().isLoggedIn());
        // No new activity was started, so the user is still on the code screen.
        assertEquals(null, TestHost.nextStarted());
    }

    @Test
    public void facebookLoginStaysOnCancelAndLogsInWithAnAccount() throws Exception {
        TestHost.launch();
        LoginActivity login = TestHost.follow(LoginActivity.class);
        try {
            // With no test account set, the tap behaves as a cancelled login and the app stays on
            // LoginActivity.
            TestHost.tap(login.findViewById(R.id.facebook));
            assertEquals(null, TestHost.nextStarted());
            assertFalse(UserManager.getInstance().isLoggedIn());

            com.facebook.login.LoginManager.setAccountForTest("fb-5550103", "Ada");
            TestHost.tap(login.findViewById(R.id.facebook));
            TestHost.follow(FillInformationActivity.class);
            assertTrue(UserManager.getInstance().isLoggedIn());
            // The server stores Facebook users with the thirdId prefix 2 and, in the next test,
            // Google users with 3.
            assertNotNull(server.state.find(u -> "2:fb-5550103".equals(u.thirdId)));
        } finally {
            // Resetting in finally keeps the test account from leaking into other tests when an
            // assertion fails.
            com.facebook.login.LoginManager.setAccountForTest(null, null);
        }
    }

    @Test
    public void googleLoginUploadsTheAccountPhotoAndAsksTheGenderWithIt() throws Exception {
        TestHost.launch();
        LoginActivity login = TestHost.follow(LoginActivity.class);
        try {
            // The account photo is an address on the local server, so the app can download it.
            GoogleSignIn.setAccountForTest("g-5550104", "Bea", Uri.parse(server.baseUrl + "/gift_icons/1.png"));
            TestHost.tap(login.findViewById(R.id.google));
            // Google's sign-in screen answers
            shadowOf(login).receiveResult(TestHost.nextStarted(), Activity.RESULT_OK, new Intent());
            SelectGenderActivity gender = TestHost.follow(SelectGenderActivity.class);
            Information information = (Information) gender.getIntent().getSerializableExtra("information");
            assertEquals("Bea", information.nickname);
            // The avatar passed on must be the uploaded address, not the Google photo address.
            assertTrue(information.avatar, information.avatar.contains("avatar"));
            assertNotNull(server.state.find(u -> "3:g-5550104".equals(u.thirdId)));
        } finally {
            GoogleSignIn.setAccountForTest(null, null, null);
        }
    }

    @Test
    public void loggedInUserStartsOnTheHomeScreen() throws Exception {
        // A server user with a nickname and a sex, signed in before launch, so the app goes past
        // login.
        State.User user = server.state.newUser();
        user.nickname = "Ada";
        user.sex = 2;
        TestHost.signIn(user);

        TestHost.launch();

        assertNotNull(TestHost.follow(MainActivity.class));
    }
}
