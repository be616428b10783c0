/*
 * Checks that the Me tab's wallet opens a server page in WebActivity and that the page's
 * JavaScript bridge reaches the app. After sign-in the test taps through to the wallet and checks
 * the loaded URL's prefix. It also fetches the page itself from the local server to confirm that
 * the page calls the bridge. The object registered under "qchat" is then taken from the shadow
 * WebView, and its methods are called directly, as page script would call them. Each call's effect
 * is awaited in turn: the top bar hides, a reward callback is evaluated, a private chat is started
 * with the given user, and the screen finishes.
 */
package vchat.common.web.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import io.rong.imlib.RongIMClient;

import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import vchat.common.web.PCWebInterface;
import vchat.common.manager.UserManager;
import vchat.faceme.R;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.PrivateChatTest;
import vchat.faceme.message.view.activity.PrivateConversationActivity;

/** Job 41: the Me tab's wallet opens the server's page in WebActivity; its qchat calls reach the app. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The started server is kept in PrivateChatTest's static field rather than a field of this
        // class.
        PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        // Both the app user and the IM client are logged out, so the next test starts signed out
        // and disconnected.
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    @Test
    public void walletPageCallsTheAppThroughQchat() throws Exception {
        State.User bob = PrivateChatTest.newUser("Bob");
        TestHost.signIn(PrivateChatTest.newUser("Ada"));
        TestHost.launch();
        MainActivity main = TestHost.follow(MainActivity.class);
        TestHost.tap(main.findViewById(R.id.main_tab_me));
        // The wallet view's id is resolved through vchat.account.R, not this module's R.
        TestHost.tap(main.findViewById(vchat.account.R.id.wallet));
        WebActivity web = TestHost.follow(WebActivity.class);
        ShadowWebView page = shadowOf(web.delegate.getWebView());
        String url = page.getLastLoadedUrl();
        // The URL is passed as the assertion message so that a failure shows what was loaded; the
        // prefix covers the from=3 query and the opening '#'.
        assertTrue(url, url.startsWith(PrivateChatTest.server.baseUrl + "/h5/wallet?from=3#"));
        // Reading the served page confirms that it calls the same bridge name the app registers.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("qchat.closeWebView()"));
        }
        // ShadowWebView records objects added through addJavascriptInterface, so the bridge can be
        // called without running any script.
        PCWebInterface qchat = (PCWebInterface) page.getJavascriptInterface("qchat");

        qchat.hideTopBar();
        // The hidden top bar is the first child of the delegate's root view, and it hides
        // asynchronously, hence the wait.
        TestHost.waitFor(() -> ((ViewGroup) web.delegate.getView()).getChildAt(0).getVisibility() == View.GONE);

        qchat.openRewardAd(31, "onReward");
        // The callback named in the call is evaluated with the ad id 31 and '0' as string
        // arguments.
        TestHost.waitFor(() -> "javascript:onReward('31','0')".equals(page.getLastEvaluatedJavascript()));

        qchat.gotoConversation(bob.ry_id, "hi");
        Intent[] chat = new Intent[1];
        // Any other started intent is taken and discarded until one for
        // PrivateConversationActivity appears.
        TestHost.waitFor(() -> (chat[0] = TestHost.nextStarted()) != null
                && PrivateConversationActivity.class.getName().equals(chat[0].getComponent().getClassName()));
        assertEquals(bob.ry_id, chat[0].getStringExtra("targetId"));

        // Confirms the screen is still open, so the finish that follows is caused by the bridge
        // call.
        assertFalse(web.isFinishing());
        qchat.closeWebView();
        TestHost.waitFor(web::isFinishing);
    }
}
