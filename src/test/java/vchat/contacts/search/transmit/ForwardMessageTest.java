/*
 * Drives the forward screen from end to end. Texts from a friend and from a non-friend arrive over
 * IM. The non-friend's message is handed to SearchTransmitActivity as the thing to forward, and
 * the friend's row is picked and sent. The test then polls the conversation list until the
 * friend's chat shows the forwarded text, and checks its sender. rowNamed finds a list row by its
 * visible name; text reads a conversation's last text message, or null.
 */
package vchat.contacts.search.transmit;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vchat.common.entity.TransmitResourceBean;
import vchat.common.greendao.im.ImTextBean;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.manager.UserManager;
import vchat.contacts.R;
import vchat.contacts.addfriend.FriendRequestTest;
import vchat.faceme.TestHost;
import vchat.faceme.message.PrivateChatTest;

/** Job 24: a received message is forwarded to a friend's chat through the forward screen. */
@RunWith(RobolectricTestRunner.class)
public class ForwardMessageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is kept in PrivateChatTest's static field; this class has no field of its
        // own.
        PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        UserManager.getInstance().logout();
        // Both the app's user and the IM client are logged out, so the next test starts
        // unconnected.
        RongIMClient.getInstance().logout();
    }

    /**
     * Depth-first search for a TextView whose text equals name. Each group above the match returns
     * itself, except a RecyclerView, which returns its direct child holding the match. Example:
     * RecyclerView > item layout > TextView "Cyra": the TextView returns itself, the item layout
     * returns itself, and the RecyclerView returns that item layout, the row to tap. With no
     * RecyclerView in the path, the root passed in comes back.
     */
    public static View rowNamed(View view, String name) {
        if (view instanceof TextView && name.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (rowNamed(((ViewGroup) view).getChildAt(i), name) != null) {
                    return view instanceof RecyclerView ? ((ViewGroup) view).getChildAt(i) : view;
                }
            }
        }
        return null;
    }

    /**
     * Null for no conversation, no message, or a message that is not text, so a caller's equals
     * check treats all of these as no match.
     */
    private static String text(DisplayConversation c) {
        return c == null || c.getMessage() == null || !(c.getMessage().getContent() instanceof ImTextBean)
                ? null : ((ImTextBean) c.getMessage().getContent()).content;
    }

    @Test
    public void receivedTextIsForwardedToThePickedChat() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        State.User cy = PrivateChatTest.newUser("Cyra");
        // only friends are offered as the ones to forward to
        FriendRequestTest.makeFriends(ada, cy);
        TestHost.startHome();
        ImTextBean hey = new ImTextBean();
        hey.content = "hey";
        // cy's chat starts with "hey", so the later check for "look at this" in that chat can only
        // pass after the forward.
        RongIMClient.deliverFromServer(cy.ry_id, ada.ry_id, Conversation.ConversationType.PRIVATE, hey);
        ImTextBean look = new ImTextBean();
        look.content = "look at this";
        RongIMClient.deliverFromServer(bob.ry_id, ada.ry_id, Conversation.ConversationType.PRIVATE, look);
        DisplayConversation[] fromBob = new DisplayConversation[1];
        // a peer not known yet is fetched first; the list shows the chat once it has arrived
        TestHost.waitFor(() -> {
            try {
                // The lambda cannot throw a checked exception, so an InterruptedException from
                // conversations() is rethrown as an AssertionError.
                return (fromBob[0] = PrivateChatTest.with(PrivateChatTest.conversations(), bob.ry_id)) != null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });

        // The message to forward goes to the screen wrapped in a TransmitResourceBean under
        // "key_resource_bean".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchTransmitActivity.class)
                .putExtra("key_resource_bean", new TransmitResourceBean(fromBob[0].getMessage()));
        SearchTransmitActivity screen = Robolectric.buildActivity(SearchTransmitActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_search);
        View[] row = new View[1];
        TestHost.waitFor(() -> {
            // A RecyclerView makes its child rows only during layout, so measuring and laying it
            // out at 1080x1920 on each poll gives rowNamed rows to search.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            return (row[0] = rowNamed(list, "Cyra")) != null;
        });
        TestHost.tap(row[0]);
        RecyclerView selected = screen.findViewById(R.id.rv_selected);
        // One selected item means only cy was picked before sending.
        TestHost.waitFor(() -> selected.getAdapter() != null && selected.getAdapter().getItemCount() == 1);
        TestHost.tap(screen.findViewById(R.id.send_container));

        TestHost.waitFor(() -> {
            try {
                return "look at this".equals(text(PrivateChatTest.with(PrivateChatTest.conversations(), cy.ry_id)));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // The forwarded copy's sender is ada, who received the original, not bob, who wrote it.
        assertEquals(ada.ry_id, PrivateChatTest.with(PrivateChatTest.conversations(), cy.ry_id).getMessage().getSenderUserId());
    }
}
