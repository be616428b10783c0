package vchat.faceme.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vchat.common.greendao.im.ImTextBean;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.manager.UserManager;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.presenter.ConversationListPresenterImpl;

/** Job 21: the conversation list shows a text from another user as unread, and reading clears it. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
        PrivateChatTest.server = server;
    }

    @After
    public void signOut() {
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    @Test
    public void textFromAnotherUserIsListedUnreadUntilTheChatIsRead() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        PrivateChatTest.signIn(ada);
        TestHost.launch();
        TestHost.follow(MainActivity.class);
        TestHost.waitFor(PrivateChatTest::connected);

        ImTextBean text = new ImTextBean();
        text.content = "hi Ada";
        RongIMClient.deliverFromServer(bob.ry_id, ada.ry_id, Conversation.ConversationType.PRIVATE, text);
        DisplayConversation listed = PrivateChatTest.with(PrivateChatTest.conversations(), bob.ry_id);
        assertNotNull("the list holds the chat", listed);
        assertEquals(1, listed.getUnreadMessageCount());
        assertNotNull(listed.getMessage());
        assertEquals("hi Ada", ((ImTextBean) listed.getMessage().getContent()).content);

        new ConversationListPresenterImpl(RuntimeEnvironment.getApplication(), null)
                .markConversationRead(DisplayConversation.DisplayConversationType.PRIVATE, bob.ry_id);
        TestHost.waitFor(() -> {
            try {
                return PrivateChatTest.with(PrivateChatTest.conversations(), bob.ry_id).getUnreadMessageCount() == 0;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }
}
