/*
 * Tests recall through RongyunUtily.recallMessage2. The sender's recall returns a recall notice,
 * and that notice replaces the chat's latest message in the conversation lists. The receiver gets
 * a RecallMessageEvent when it connects, and a receiver cannot recall a message it received. The
 * tests reuse PrivateChatTest's helpers and its static server, which this class's @BeforeClass
 * sets. Each test switches from sender to receiver by calling signOut and then registering on
 * EventBus.
 */
package vchat.faceme.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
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

import vchat.common.entity.response.UserInfo;
import vchat.common.event.RecallMessageEvent;
import vchat.common.greendao.im.ImRecallNtfMessageBean;
import vchat.common.im.ImMessageUtily;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.manager.UserManager;
import vchat.common.provider.ProviderFactory;
import vchat.faceme.TestHost;
import vchat.faceme.message.view.activity.PrivateConversationActivity;

/** Job 22's recall: the sender's recall shows on both sides; a received message cannot be recalled. */
@RunWith(RobolectricTestRunner.class)
public class RecallTest {

    /**
     * Filled only after the test registers, once signed in as the receiver.
     */
    private final List<RecallMessageEvent> recalls = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // PrivateChatTest's helpers read the server from that class, so it is set there.
        PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        TestHost.end();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    @Subscribe
    public void onRecall(RecallMessageEvent event) {
        recalls.add(event);
    }

    /** What the list shows as the chat's latest message, once the chat is listed. */
    private static Object latest(String targetId) throws InterruptedException {
        // listed reloads the whole list on each call, so the value is read again once the wait has
        // seen the chat.
        TestHost.waitFor(() -> PrivateChatTest.listed(targetId) != null);
        return PrivateChatTest.listed(targetId).getMessage().getContent();
    }

    /** Recalls through the app's call (the message menu's "recall"); the answer, or the error. */
    private static Object recall(DisplayMessage message) throws InterruptedException {
        // Holds either the recall notice or the error code; either ends the wait, and callers tell
        // them apart by type.
        Object[] answer = new Object[1];
        RongyunUtily.getInstance().recallMessage2(message, new RongyunUtily.RongResultCallBack<ImRecallNtfMessageBean>() {
            @Override
            public void onSuccess(ImRecallNtfMessageBean notice) {
                answer[0] = notice;
            }

            @Override
            public void onError(RongIMClient.ErrorCode code) {
                answer[0] = code;
            }
        });
        TestHost.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void recallReplacesTheMessageOnBothSidesButOnlyForItsSender() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        UserManager.getInstance().initImServices(TestHost.signIn(ada));
        TestHost.waitFor(PrivateChatTest::connected);
        UserInfo to = new UserInfo();
        to.userId = bob.user_id;
        DisplayMessage[] sent = new DisplayMessage[1];
        // Only onSuccess records the message; a failed send leaves the wait below polling.
        ImMessageUtily.getInstance().sendTextMessage(DisplayConversation.DisplayConversationType.PRIVATE.getValue(), to, bob.ry_id, "oops",
                new RongyunUtily.RongMessageCallback<DisplayMessage>() {
                    @Override
                    public void onSuccess(DisplayMessage message) {
                        sent[0] = message;
                    }

                    @Override
                    public void onError2(DisplayMessage message, Object code) {
                    }

                    @Override
                    public void onAttached(DisplayMessage message) {
                    }
                });
        TestHost.waitFor(() -> sent[0] != null);
        assertTrue(recall(sent[0]) instanceof ImRecallNtfMessageBean);
        // Ada's own list now shows the notice as the chat's latest message.
        assertTrue(latest(bob.ry_id) instanceof ImRecallNtfMessageBean);

        signOut();
        EventBus.getDefault().register(this);
        UserInfo me = TestHost.signIn(bob);
        // Bob's app has Ada stored, as once her message was shown to him
        ProviderFactory.getInstance().getUserProvider().loadUser(ada.user_id);
        // IM starts only after Ada is stored, so her recall arrives to an app that already knows
        // her.
        UserManager.getInstance().initImServices(me);
        TestHost.waitFor(() -> !recalls.isEmpty());
        assertEquals(ada.ry_id, recalls.get(0).message.getTargetId());
        assertTrue(latest(ada.ry_id) instanceof ImRecallNtfMessageBean);
        // Bob recalling Ada's message fails with UNKNOWN.
        assertEquals(RongIMClient.ErrorCode.UNKNOWN, recall(recalls.get(0).message));
    }

    @Test
    public void recallReachesAReceiverWhoseAppHasNeverShownItsSender() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        // Sent through the chat screen, not through ImMessageUtily, so the recalled message is the
        // one the adapter shows.
        PrivateConversationActivity chat = PrivateChatTest.openChat(ada, bob);
        PrivateChatTest.type(chat, "oops");
        List<?> shown = PrivateChatTest.shown(chat);
        TestHost.waitFor(() -> shown.size() == 1 && ((DisplayMessage) shown.get(0)).getSentStatus() == DisplayMessage.DisplaySentStatus.SENT);
        assertTrue(recall((DisplayMessage) shown.get(0)) instanceof ImRecallNtfMessageBean);

        // Bob starts the app; it knows nothing of Ada and gets the recall as it connects
        signOut();
        EventBus.getDefault().register(this);
        // Unlike the first test, there is no loadUser or initImServices call; only startHome
        // follows sign-in, and the recall must still arrive.
        TestHost.signIn(bob);
        TestHost.startHome();
        TestHost.waitFor(() -> !recalls.isEmpty());
        assertEquals(ada.ry_id, recalls.get(0).message.getTargetId());
        assertTrue(latest(ada.ry_id) instanceof ImRecallNtfMessageBean);
    }
}
