package vchat.faceme.message;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;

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

import vchat.account.login.view.VisitorsActivity;
import vchat.common.greendao.im.ImTextBean;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.VisitorsConversation;
import vchat.common.manager.UserManager;
import vchat.common.voice.manager.RoomManagerTest;
import vchat.faceme.R;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.view.activity.PrivateConversationActivity;
import vchat.faceme.message.view.fragment.ConversationListFragment;

/**
 * Job 21: the messages tab lists a text from another user as unread; opening and leaving the chat
 * reads it. A visit to the user's card adds the visitors row, which opens the list of visitors.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    @BeforeClass
    public static void startServer() throws Exception {
        RoomManagerTest.startServer();
    }

    @After
    public void signOut() {
        TestHost.end();
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    static DisplayConversation row(ConversationListFragment list, String targetId) {
        return list.conversations.isEmpty() ? null : PrivateChatTest.with(list.conversations, targetId);
    }

    /** The user signed in, on the home screen's messages tab. */
    private static ConversationListFragment messagesTab(State.User user) throws Exception {
        TestHost.signIn(user);
        MainActivity main = TestHost.startHome();
        TestHost.tap(main.findViewById(R.id.main_tab_messages));
        return (ConversationListFragment) main.getSupportFragmentManager().findFragmentByTag("main_tab_5");
    }

    private static void tapRow(ConversationListFragment list, DisplayConversation row) {
        int position = list.conversations.indexOf(row)
                + ((BaseQuickAdapter<?, ?>) list.getRecyclerView().getAdapter()).getHeaderLayoutCount();
        TestHost.tap(list.getRecyclerView().getLayoutManager().findViewByPosition(position));
    }

    @Test
    public void textFromAnotherUserIsListedUnreadUntilTheChatIsRead() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        ConversationListFragment list = messagesTab(ada);

        ImTextBean text = new ImTextBean();
        text.content = "hi Ada";
        RongIMClient.deliverFromServer(bob.ry_id, ada.ry_id, Conversation.ConversationType.PRIVATE, text);
        TestHost.waitFor(() -> row(list, bob.ry_id) != null);
        DisplayConversation listed = row(list, bob.ry_id);
        assertEquals(1, listed.getUnreadMessageCount());
        assertEquals("hi Ada", ((ImTextBean) listed.getMessage().getContent()).content);
        assertEquals("Bob", listed.getConversationUser().getNickname());

        tapRow(list, listed);
        Intent[] open = new Intent[1];
        TestHost.waitFor(() -> (open[0] = TestHost.nextStarted()) != null);
        assertEquals(PrivateConversationActivity.class.getName(), open[0].getComponent().getClassName());
        Robolectric.buildActivity(PrivateConversationActivity.class, open[0]).setup().pause().stop().destroy();
        TestHost.waitFor(() -> row(list, bob.ry_id).getUnreadMessageCount() == 0);
    }

    @Test
    public void aVisitToTheUsersCardAddsTheVisitorsRowWhichListsTheVisitor() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        ConversationListFragment list = messagesTab(ada);

        // Bob's phone opens Ada's card
        RoomManagerTest.call(PrivateChatTest.server.state.openSession(bob), "/xchat/user/userApi/getOtherUserInfo",
                "slave_id=" + ada.user_id);
        VisitorsConversation[] row = {null};
        TestHost.waitFor(() -> (row[0] = (VisitorsConversation) list.conversations.stream()
                .filter(c -> c instanceof VisitorsConversation).findFirst().orElse(null)) != null);
        assertEquals(Long.valueOf(1), row[0].getTotalMsgCount());

        tapRow(list, row[0]);
        VisitorsActivity visitors = TestHost.follow(VisitorsActivity.class);
        RecyclerView listed = (RecyclerView) ((ViewGroup) ((ViewGroup) visitors.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(2);
        TestHost.waitFor(() -> listed.getAdapter().getItemCount() == 1);
    }
}
