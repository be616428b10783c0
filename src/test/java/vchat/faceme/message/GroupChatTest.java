package vchat.faceme.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.rong.imlib.RongIMClient;

import localserver.State;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.event.GetMessageEvent;
import vchat.common.greendao.im.ImTextBean;
import vchat.common.im.ImMessageUtily;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.manager.UserManager;
import vchat.common.model.GroupChatInfo;
import vchat.common.provider.ProviderFactory;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/** Job 23: a group made with members through the app's provider; a group text reaches a member. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    private final List<GetMessageEvent> received = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    @Subscribe
    public void onMessage(GetMessageEvent event) {
        received.add(event);
    }

    private static boolean isText(GetMessageEvent e, String text) {
        return e.message != null && e.message.getContent() instanceof ImTextBean
                && text.equals(((ImTextBean) e.message.getContent()).content);
    }

    @Test
    public void groupMadeWithMembersCarriesATextToThem() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        State.User cy = PrivateChatTest.newUser("Cy");
        PrivateChatTest.signIn(ada);
        TestHost.launch();
        TestHost.follow(MainActivity.class);
        TestHost.waitFor(PrivateChatTest::connected);

        GroupChatInfo<?> group = ProviderFactory.getInstance().getGroupChatProvider()
                .createGroup(null, Arrays.asList(bob.user_id, cy.user_id));
        assertNotNull(group);
        String groupId = group.getRongyunGroupId();
        assertTrue(ProviderFactory.getInstance().getGroupChatProvider().hasGroupChat(null, groupId));

        DisplayMessage[] sent = new DisplayMessage[1];
        ImMessageUtily.getInstance().sendTextMessage(DisplayConversation.DisplayConversationType.GROUP.getValue(),
                null, groupId, "hello group", new RongyunUtily.RongMessageCallback<DisplayMessage>() {
                    @Override
                    public void onSuccess(DisplayMessage message) {
                        sent[0] = message;
                    }

                    @Override
                    public void onError2(DisplayMessage message, Object errorCode) {
                    }

                    @Override
                    public void onAttached(DisplayMessage message) {
                    }
                });
        TestHost.waitFor(() -> sent[0] != null);

        // Bob, a member, signs in: the app's listener posts the group's text to the chat screens
        UserManager.getInstance().logout();
        EventBus.getDefault().register(this);
        UserManager.getInstance().initImServices(PrivateChatTest.signIn(bob));
        TestHost.waitFor(() -> received.stream().anyMatch(e -> isText(e, "hello group")));
        assertEquals(groupId, received.stream().filter(e -> isText(e, "hello group")).findFirst().get().getTargetId());
        DisplayConversation listed = PrivateChatTest.with(PrivateChatTest.conversations(), groupId);
        assertNotNull("the member's list holds the group", listed);
        assertEquals(DisplayConversation.DisplayConversationType.GROUP, listed.getConversationType());
    }

    @Test
    public void aGroupNeedsAnotherPerson() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        PrivateChatTest.signIn(ada);
        try {
            ProviderFactory.getInstance().getGroupChatProvider().createGroup(null, Collections.singletonList(ada.user_id));
            fail("a group of one was made");
        } catch (RuntimeException expected) {
            // refused by the server
        }
        assertTrue(ProviderFactory.getInstance().getGroupChatProvider().getGroupChatList(null, null).isEmpty());
    }
}
