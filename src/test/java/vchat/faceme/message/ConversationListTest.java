package vchat.faceme.message;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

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

import vchat.common.greendao.im.ImTextBean;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.manager.UserManager;
import vchat.faceme.R;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.view.activity.PrivateConversationActivity;
import vchat.faceme.message.view.fragment.ConversationListFragment;

/** Job 21: the messages tab lists a text from another user as unread; opening and leaving the chat reads it. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    static DisplayConversation row(ConversationListFragment list, String targetId) {
        return list.conversations.isEmpty() ? null : PrivateChatTest.with(list.conversations, targetId);
    }

    @Test
    public void textFromAnotherUserIsListedUnreadUntilTheChatIsRead() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        PrivateChatTest.signIn(ada);
        TestHost.launch();
        MainActivity main = TestHost.follow(MainActivity.class);
        TestHost.waitFor(PrivateChatTest::connected);
        TestHost.tap(main.findViewById(R.id.main_tab_messages));
        ConversationListFragment list = (ConversationListFragment) main.getSupportFragmentManager().findFragmentByTag("main_tab_5");

        ImTextBean text = new ImTextBean();
        text.content = "hi Ada";
        RongIMClient.deliverFromServer(bob.ry_id, ada.ry_id, Conversation.ConversationType.PRIVATE, text);
        TestHost.waitFor(() -> row(list, bob.ry_id) != null);
        DisplayConversation listed = row(list, bob.ry_id);
        assertEquals(1, listed.getUnreadMessageCount());
        assertEquals("hi Ada", ((ImTextBean) listed.getMessage().getContent()).content);
        assertEquals("Bob", listed.getConversationUser().getNickname());

        int position = list.conversations.indexOf(listed)
                + ((BaseQuickAdapter<?, ?>) list.getRecyclerView().getAdapter()).getHeaderLayoutCount();
        TestHost.tap(list.getRecyclerView().getLayoutManager().findViewByPosition(position));
        Intent[] open = new Intent[1];
        TestHost.waitFor(() -> (open[0] = TestHost.nextStarted()) != null);
        assertEquals(PrivateConversationActivity.class.getName(), open[0].getComponent().getClassName());
        Robolectric.buildActivity(PrivateConversationActivity.class, open[0]).setup().pause().stop().destroy();
        TestHost.waitFor(() -> row(list, bob.ry_id).getUnreadMessageCount() == 0);
    }
}
