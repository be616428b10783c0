package vchat.faceme.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import io.rong.imlib.RongIMClient;

import localserver.LocalServer;
import localserver.State;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vchat.common.callback.IRequestCallBack;
import vchat.common.entity.response.UserInfo;
import vchat.common.event.GetMessageEvent;
import vchat.common.greendao.im.ImTextBean;
import vchat.common.im.ImMessageUtily;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.manager.UserManager;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.presenter.ConversationListPresenterImpl;
import vchat.faceme.message.presenter.ConversationPresenterImpl;

/** Job 22 (with issue 5's check): a private text goes through the app's send path to another user. */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {

    public static LocalServer server;
    private final List<GetMessageEvent> received = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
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

    public static UserInfo signIn(State.User user) {
        UserInfo info = new UserInfo();
        info.userId = user.user_id;
        info.nickname = user.nickname;
        info.sex = user.sex;
        info.token = server.state.openSession(user);
        info.ryToken = "im:" + user.ry_id;
        UserManager.getInstance().updateUser(info);
        return info;
    }

    public static State.User newUser(String name) {
        State.User user = server.state.newUser();
        user.nickname = name;
        user.sex = 1;
        return user;
    }

    public static boolean connected() {
        return RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED && RongyunUtily.imConnected;
    }

    /** The user's conversations, as the conversation list's presenter loads them. */
    public static List<DisplayConversation> conversations() throws InterruptedException {
        Object[] result = new Object[1];
        new ConversationListPresenterImpl(RuntimeEnvironment.getApplication(), null).getConversationList(new IRequestCallBack() {
            @Override
            public void onSuccess(Object data) {
                result[0] = data;
            }

            @Override
            public void onError(Object data) {
                result[0] = new AssertionError("conversation list failed: " + data);
            }
        });
        TestHost.waitFor(() -> result[0] != null);
        if (result[0] instanceof AssertionError) {
            throw (AssertionError) result[0];
        }
        @SuppressWarnings("unchecked")
        List<DisplayConversation> list = (List<DisplayConversation>) result[0];
        return list;
    }

    public static DisplayConversation with(List<DisplayConversation> list, String targetId) {
        for (DisplayConversation c : list) {
            if (targetId.equals(c.getTargetId())) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void textIsRefusedWithoutARecipientOrWithTheImDown() throws Exception {
        State.User ada = newUser("Ada");
        State.User bob = newUser("Bob");
        signIn(ada);
        ConversationPresenterImpl presenter = new ConversationPresenterImpl(RuntimeEnvironment.getApplication(), null);
        UserInfo to = new UserInfo();
        to.userId = bob.user_id;

        RongyunUtily.imConnected = false;
        assertFalse(presenter.sendTextMessage(DisplayConversation.DisplayConversationType.PRIVATE.getValue(),
                bob.ry_id, to, "hi", null, null, new ArrayList<>()));

        UserManager.getInstance().initImServices(UserManager.getInstance().getUser());
        TestHost.waitFor(PrivateChatTest::connected);
        assertFalse(presenter.sendTextMessage(DisplayConversation.DisplayConversationType.PRIVATE.getValue(),
                bob.ry_id, null, "hi", null, null, new ArrayList<>()));
        assertNull(with(conversations(), bob.ry_id));
    }
}
