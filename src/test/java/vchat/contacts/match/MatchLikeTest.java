/*
 * Checks that tapping the heart on the match tab's card gives the shown user a like message over
 * IM, with the app running under Robolectric against the local server. The test seeds two users
 * and signs one in. It follows the launcher to home, waits for the IM connection, and reads which
 * user the card shows from its name. chatWith reads stored private history through the callback
 * API and runs the main looper so that the callback has landed before the list is returned. The
 * test then reconnects as the liked user and reads the same chat from that side.
 */
package vchat.contacts.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import io.rong.imlib.RongCommonDefine;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import vchat.common.greendao.im.ImMatchLikeBean;
import vchat.common.manager.UserManager;
import vchat.contacts.R;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/** Job 13: liking a user on the match tab's card sends that user the IM like message. */
@RunWith(RobolectricTestRunner.class)
public class MatchLikeTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // TestHost.server() starts the server at most once and points the app's vchat.server.url
        // setting at it, so it has to run before any launch.
        server = TestHost.server();
    }

    @After
    public void signOut() {
        // Logging out after each test keeps a signed-in user from changing where the next test's
        // launch goes.
        UserManager.getInstance().logout();
    }

    /** The stored messages of the connected user's private chat with targetId, newest first. */
    private static List<Message> chatWith(String targetId) {
        List<Message> found = new ArrayList<>();
        // A null message id with a count of 10 asks for the latest ten messages; the answer comes
        // only through the callback, never as a return value.
        RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, targetId, null, 0, 10,
                RongCommonDefine.GetMessageDirection.FRONT, new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        // A null list counts as no messages, so the caller gets an empty list.
                        if (messages != null) {
                            found.addAll(messages);
                        }
                    }

                    // Errors are dropped, so a failed read also returns an empty list and a
                    // waitFor around it keeps polling.
                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                    }
                });
        // Running the main looper delivers the callback before found is returned; without it the
        // list could still be empty.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return found;
    }

    @Test
    public void likingAUserSendsThatUserTheLikeMessage() throws Exception {
        State.User bea = server.state.newUser();
        bea.nickname = "Bea";
        bea.sex = 2;
        State.User me = server.state.newUser();
        me.nickname = "Cal";
        me.sex = 1;
        // The user is signed in before launch; follow below throws if the launcher opens anything
        // other than MainActivity.
        TestHost.signIn(me);
        TestHost.launch();
        MainActivity home = TestHost.follow(MainActivity.class);
        TestHost.waitFor(() -> RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);

        // the match tab's card shows someone; its heart likes that user
        TestHost.tap(home.findViewById(vchat.faceme.R.id.main_tab_match));
        // Home's tab fragments are tagged "main_tab_" plus the tab constant.
        View tab = home.getSupportFragmentManager().findFragmentByTag("main_tab_" + MainActivity.TAB_MATCH).getView();
        // A one-element array lets the lambda below keep the view it found.
        View[] heart = {null};
        TestHost.waitFor(() -> (heart[0] = tab.findViewById(R.id.like_heart_img)) != null && heart[0].getVisibility() == View.VISIBLE);
        View card = (View) heart[0].getParent();
        // Climbs from the heart through its parents until one holds a user_name view, which is
        // taken as the card.
        while (card.findViewById(R.id.user_name) == null) {
            card = (View) card.getParent();
        }
        String name = ((TextView) card.findViewById(R.id.user_name)).getText().toString();
        // The displayed nickname is mapped back to the server's user, excluding the signed-in one,
        // to get the ry_id the checks need.
        State.User liked = server.state.find(u -> name.equals(u.nickname) && u != me);
        TestHost.tap(heart[0]);

        // The sender's own copy in its chat with the liked user shows the send is done before the
        // client switches accounts.
        TestHost.waitFor(() -> !chatWith(liked.ry_id).isEmpty());
        // The token has the "im:" + ry_id form that signIn gives, so the client now acts as the
        // liked user.
        RongIMClient.connect("im:" + liked.ry_id, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<Message> received = chatWith(me.ry_id);
        // Exactly one message: a duplicate like or any other message in that chat fails here.
        assertEquals(1, received.size());
        assertEquals(Message.MessageDirection.RECEIVE, received.get(0).getMessageDirection());
        ImMatchLikeBean like = (ImMatchLikeBean) received.get(0).getContent();
        // The like's text must contain the name shown on the card; the text itself is the failure
        // message.
        assertTrue(like.content, like.content.contains(name));
    }
}
