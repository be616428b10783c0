package vchat.contacts.addfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import io.rong.imlib.RongIMClient;

import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.entity.response.AcceptFriendResponse;
import vchat.common.manager.UserManager;
import vchat.common.provider.ProviderFactory;
import vchat.common.provider.contacts.FriendProvider;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.PrivateChatTest;

/** Job 25: a friend request is sent, reaches the other user and is accepted; auto-accept. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    private static FriendProvider friends() {
        return ProviderFactory.getInstance().getFriendProvider();
    }

    @Test
    public void requestReachesTheOtherUserWhoAcceptsIt() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        PrivateChatTest.signIn(ada);
        TestHost.launch();
        TestHost.follow(MainActivity.class);
        TestHost.waitFor(PrivateChatTest::connected);

        assertNotEquals("a request is not a friendship yet", 1, friends().applyFriend(bob.user_id, "hi", 0).weight);

        // Bob signs in; the IM notice of the request becomes an invite in his list
        UserManager.getInstance().logout();
        UserManager.getInstance().initImServices(PrivateChatTest.signIn(bob));
        TestHost.waitFor(() -> ProviderFactory.getInstance().getInviteFriendProvider().getInviteFriendInfo(ada.user_id) != null);

        AcceptFriendResponse accepted = friends().acceptFriend(ada.user_id, 1);
        assertFalse(accepted.expired);
        assertEquals(ada.user_id, accepted.user.userId);
        assertEquals(1, friends().queryRelation(ada.user_id, 0).weight);
    }

    @Test
    public void userWhoAcceptsAutomaticallyBecomesAFriendAtOnce() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User cy = PrivateChatTest.newUser("Cy");
        PrivateChatTest.signIn(cy);
        InviteFriendsPresenter settings = new InviteFriendsPresenter();
        settings.setAutoFriend(true);
        TestHost.waitFor(() -> {
            // wait until the setting reached the server
            try {
                return com.kevin.core.http.net.RestClient.builder().url("/xchat/user/userApi/GetNotificationInfo")
                        .build(vchat.common.entity.response.NotificationResponse.class).execute().isAutoFriend();
            } catch (RuntimeException e) {
                return false;
            }
        });

        UserManager.getInstance().logout();
        PrivateChatTest.signIn(ada);
        assertEquals(1, friends().applyFriend(cy.user_id, "hi", 0).weight);
        assertEquals(1, friends().queryRelation(cy.user_id, 0).weight);
    }
}
