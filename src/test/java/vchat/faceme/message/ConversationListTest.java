/*
 * Checks the home screen's messages tab against a live server and IM client, with each user made
 * fresh per test. Texts are injected as if the IM server delivered them. A visit is made by
 * calling the server API under the visitor's session. The tab's fragment, its conversations list
 * and its RecyclerView rows are then polled until the expected rows, counts and badge appear.
 * Helpers here turn a conversation into its on-screen row, so taps and long presses reach real
 * views. Each test signs out of the host, the user manager and the IM client afterwards, so the
 * next test starts signed out.
 */
package vchat.faceme.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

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
import org.robolectric.Shadows;

import vchat.account.login.view.VisitorsActivity;
import vchat.common.greendao.im.ImTextBean;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.LoungeConversation;
import vchat.common.im.bean.VisitorsConversation;
import vchat.common.manager.UserManager;
import vchat.common.voice.manager.RoomManagerTest;
import vchat.contacts.addfriend.FriendRequestTest;
import vchat.faceme.R;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.view.activity.MessageBoxActivity;
import vchat.faceme.message.view.activity.PrivateConversationActivity;
import vchat.faceme.message.view.fragment.ConversationBoxFragment;
import vchat.faceme.message.view.fragment.ConversationListFragment;

/**
 * Job 21: the messages tab lists a text from a friend as unread and counts it on the tab, also
 * before the tab is first opened; opening and leaving the chat reads it. A stranger's text goes to
 * the message box, which the lounge row opens. A friend's visit to the user's card adds the
 * visitors row, which opens the list of visitors, and leaves the friend's chat in the main list
 * when the list reloads.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Reuses the server start-up that RoomManagerTest defines, so these tests run against the
        // same set-up as the room tests.
        RoomManagerTest.startServer();
    }

    @After
    public void signOut() {
        // Ends the host first, then logs out both the app's user manager and the IM client.
        // Otherwise a later test could connect with this test's session.
        TestHost.end();
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    /**
     * Returns null on an empty list without calling the lookup. Otherwise it looks the row up by
     * the other side's IM id.
     */
    static DisplayConversation row(ConversationListFragment list, String targetId) {
        return list.conversations.isEmpty() ? null : PrivateChatTest.with(list.conversations, targetId);
    }

    /** The user signed in, on the home screen's messages tab. */
    private static ConversationListFragment messagesTab(State.User user) throws Exception {
        TestHost.signIn(user);
        return openMessages(TestHost.startHome());
    }

    /** The user taps the home screen's messages tab. */
    private static ConversationListFragment openMessages(MainActivity main) {
        TestHost.tap(main.findViewById(R.id.main_tab_messages));
        // The tab's fragment is found by the tag it is added under. Before the tab is first tapped
        // there is no such fragment, which the first test relies on.
        return (ConversationListFragment) main.getSupportFragmentManager().findFragmentByTag("main_tab_5");
    }

    private static View rowView(ConversationListFragment list, DisplayConversation row) {
        // The adapter puts header views before the data, so the adapter position is the list index
        // plus the header count. For example, a row at index 2 with one header sits at position 3.
        // The layout manager returns null for a position that is not laid out.
        int position = list.conversations.indexOf(row)
                + ((BaseQuickAdapter<?, ?>) list.getRecyclerView().getAdapter()).getHeaderLayoutCount();
        return list.getRecyclerView().getLayoutManager().findViewByPosition(position);
    }

    /** A private text from one user to another, as the IM server delivers it. */
    private static void text(State.User from, State.User to, String content) {
        ImTextBean text = new ImTextBean();
        text.content = content;
        // Injects the text as a private IM message from the sender's IM id to the receiver's, as
        // if it came down from the IM server.
        RongIMClient.deliverFromServer(from.ry_id, to.ry_id, Conversation.ConversationType.PRIVATE, text);
    }

    private static void tapRow(ConversationListFragment list, DisplayConversation row) {
        TestHost.tap(rowView(list, row));
    }

    @Test
    public void textFromAFriendIsListedUnreadUntilTheChatIsRead() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        FriendRequestTest.makeFriends(ada, bob);
        // This text is delivered before the home screen starts, so the unread count must come from
        // what is already stored at start.
        text(bob, ada, "are you there?");
        // the tab counts before it is first opened: the text there at start, then one that comes on the home tab
        MainActivity main = TestHost.startHome();
        TextView badge = main.findViewById(R.id.main_tab_messages_count);
        TestHost.waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        text(bob, ada, "hi Ada");
        // A second text arrives while the home tab is showing, and the badge must go from 1 to 2.
        TestHost.waitFor(() -> "2".equals(badge.getText().toString()));
        // The messages fragment still does not exist, so the badge count cannot have come from the
        // list fragment.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("main_tab_5"));
        ConversationListFragment list = openMessages(main);

        // Waits for the row and for its last message to be the text bean. A row can appear before
        // its latest message is filled in.
        TestHost.waitFor(() -> row(list, bob.ry_id) != null && row(list, bob.ry_id).getMessage().getContent() instanceof ImTextBean);
        DisplayConversation listed = row(list, bob.ry_id);
        // Both texts are unread, and the row shows the later one.
        assertEquals(2, listed.getUnreadMessageCount());
        assertEquals("hi Ada", ((ImTextBean) listed.getMessage().getContent()).content);
        assertEquals("Bob", listed.getConversationUser().getNickname());
        assertEquals("2", badge.getText().toString());

        tapRow(list, listed);
        Intent[] open = new Intent[1];
        TestHost.waitFor(() -> (open[0] = TestHost.nextStarted()) != null);
        assertEquals(PrivateConversationActivity.class.getName(), open[0].getComponent().getClassName());
        // Takes the chat screen through its whole lifecycle, opening and then leaving. The unread
        // count is then expected to drop to 0 on its own, and the badge to hide.
        Robolectric.buildActivity(PrivateConversationActivity.class, open[0]).setup().pause().stop().destroy();
        TestHost.waitFor(() -> row(list, bob.ry_id).getUnreadMessageCount() == 0);
        TestHost.waitFor(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void textFromAStrangerGoesToTheMessageBoxBehindTheLoungeRow() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User cy = PrivateChatTest.newUser("Cy");
        ConversationListFragment list = messagesTab(ada);

        text(cy, ada, "hi, I'm Cy");
        DisplayConversation[] lounge = {null};
        // The lounge row is found by its type, not by a target id, because it stands for the
        // message box rather than for one user.
        TestHost.waitFor(() -> (lounge[0] = list.conversations.stream()
                .filter(c -> c instanceof LoungeConversation).findFirst().orElse(null)) != null);
        // The stranger gets no row of their own in the main list.
        assertNull(row(list, cy.ry_id));

        tapRow(list, lounge[0]);
        MessageBoxActivity box = TestHost.follow(MessageBoxActivity.class);
        // The box is expected to hold its conversation list as its first fragment.
        ConversationBoxFragment boxList = (ConversationBoxFragment) box.getSupportFragmentManager().getFragments().get(0);
        TestHost.waitFor(() -> PrivateChatTest.with(boxList.conversations, cy.ry_id) != null);
    }

    @Test
    public void aFriendsVisitToTheUsersCardAddsTheVisitorsRowAndLeavesTheirChatInTheList() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        FriendRequestTest.makeFriends(ada, bob);
        ConversationListFragment list = messagesTab(ada);
        text(bob, ada, "Nice photo from the lake!");
        TestHost.waitFor(() -> row(list, bob.ry_id) != null && row(list, bob.ry_id).getUnreadMessageCount() == 1);

        // Bob's phone opens Ada's card
        RoomManagerTest.call(PrivateChatTest.server.state.openSession(bob), "/xchat/user/userApi/getOtherUserInfo",
                "slave_id=" + ada.user_id);
        VisitorsConversation[] row = {null};
        TestHost.waitFor(() -> (row[0] = (VisitorsConversation) list.conversations.stream()
                .filter(c -> c instanceof VisitorsConversation).findFirst().orElse(null)) != null);
        // One visit so far, so the visitors row counts 1.
        assertEquals(Long.valueOf(1), row[0].getTotalMsgCount());

        // the list reloads Bob's chat when Ada marks it read; the visit notice kept him a friend
        rowView(list, row(list, bob.ry_id)).performLongClick();
        PopupWindow actions = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TestHost.tap(((ViewGroup) actions.getContentView()).getChildAt(0));
        // The wait ends either when the row is gone or when it is read. The following
        // assertNotNull then tells the two apart, instead of timing out.
        TestHost.waitFor(() -> row(list, bob.ry_id) == null || row(list, bob.ry_id).getUnreadMessageCount() == 0);
        DisplayConversation chat = row(list, bob.ry_id);
        assertNotNull("a friend's chat stays in the main list", chat);
        assertEquals("the visit notice keeps Bob a friend", 1, chat.getConversationUser().getRelation());
        // The chat came from a friend, so no lounge row should appear for it.
        assertFalse(list.conversations.stream().anyMatch(c -> c instanceof LoungeConversation));

        tapRow(list, row[0]);
        VisitorsActivity visitors = TestHost.follow(VisitorsActivity.class);
        // The visitors list is found by place, as the third child of the content root's first
        // child. A change in that layout's child order breaks this lookup.
        RecyclerView listed = (RecyclerView) ((ViewGroup) ((ViewGroup) visitors.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(2);
        // Exactly one visitor, the friend who opened the card.
        TestHost.waitFor(() -> listed.getAdapter().getItemCount() == 1);
    }
}
