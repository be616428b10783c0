/*
 * Robolectric tests drive friend requests against the local test server, which this class stores
 * in PrivateChatTest's static field. Each test makes fresh users and signs one in through
 * TestHost. It then checks the outcome through FriendProvider relations, where a weight of 1 is
 * what the tests accept as a settled friendship. The first test goes through the screens: the note
 * screen, a switch of account, the invite delivered over IM, and the accept button. The other
 * tests call presenters and providers directly. The sign-out after each test ends the host and
 * logs out of both the app account and the Rong IM client.
 */
package vchat.contacts.addfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;

import io.rong.imlib.RongIMClient;

import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import vchat.common.greendao.invitefriend.InviteFriendBean;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.ForegroundView;
import vchat.common.provider.ProviderFactory;
import vchat.common.provider.contacts.BeFriendPresenter;
import vchat.common.provider.contacts.FriendProvider;
import vchat.common.widget.ContactTitleBar;
import vchat.contacts.R;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.PrivateChatTest;

/** Job 25: a request sent from the note screen is accepted in the other user's new-friend list; refusals; auto-accept. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // labels take their real text widths
public class FriendRequestTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The class has no server field of its own; the shared PrivateChatTest field holds it for
        // the whole class.
        PrivateChatTest.server = TestHost.server();
    }

    /**
     * JUnit runs this after every test, failed ones too, so a test never starts with a previous
     * user still signed in.
     */
    @After
    public void signOut() {
        TestHost.end();
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    /**
     * The provider is looked up again from the factory on each call, so it is never cached across
     * sign-ins.
     */
    private static FriendProvider friends() {
        return ProviderFactory.getInstance().getFriendProvider();
    }

    /** Makes the two users friends: a asks, b accepts (a is signed in after). */
    public static void makeFriends(State.User a, State.User b) {
        // The request goes out with an empty note.
        TestHost.signIn(a);
        friends().applyFriend(b.user_id, "", 0);
        UserManager.getInstance().logout();
        TestHost.signIn(b);
        // Fails the calling test if the accept reply comes back marked expired, since the pair
        // would not then be friends.
        assertFalse(friends().acceptFriend(a.user_id, 1).expired);
        UserManager.getInstance().logout();
        // Ends with a signed in, so callers go on as the asking user;
        // oneselfAndFriendsAreNotAskedAgain relies on this when it launches the app as Ada.
        TestHost.signIn(a);
    }

    @Test
    public void requestSentFromTheNoteScreenIsAcceptedInTheOtherUsersList() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        TestHost.signIn(ada);
        TestHost.startHome();

        // The route carries Bob's id as the user_id extra, which the note screen reads as the
        // receiver.
        ARouter.getInstance().build("/contacts/requestFriend").withLong("user_id", bob.user_id).navigation();
        InviteFriendEditActivity note = TestHost.follow(InviteFriendEditActivity.class);
        assertEquals("I am Ada", ((EditText) note.findViewById(R.id.et_remark)).getText().toString());
        ((EditText) note.findViewById(R.id.et_remark)).setText("Hi Bob, Ada here");
        // The right-hand text of the title bar sends the request.
        TestHost.tap(((ContactTitleBar) note.findViewById(R.id.title_bar)).getToolbar().getRightText());
        // Finishing is the sign the send succeeded; the refused request to oneself below keeps the
        // screen open instead.
        TestHost.waitFor(note::isFinishing);
        // Right after sending, the relation must not yet carry the friendship weight of 1.
        assertNotEquals("a request is not a friendship yet", 1, friends().queryRelation(bob.user_id, 0).weight);

        // Bob signs in; the IM notice of the request becomes an invite in his new-friend list
        UserManager.getInstance().logout();
        // The result of signIn is handed to initImServices so Bob's IM connection runs and can
        // receive the request notice.
        UserManager.getInstance().initImServices(TestHost.signIn(bob));
        // Waits until the notice has been stored as an invite entry for Ada.
        TestHost.waitFor(() -> ProviderFactory.getInstance().getInviteFriendProvider().getInviteFriendInfo(ada.user_id) != null);
        ARouter.getInstance().build("/contacts/newfriendlist").navigation();
        InviteFriendsActivity list = TestHost.follow(InviteFriendsActivity.class);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        android.util.DisplayMetrics screen = list.getResources().getDisplayMetrics();
        // Robolectric does not lay out the list on its own here, so each poll measures it and lays
        // it out at screen size until exactly one row with its button exists.
        TestHost.waitFor(() -> {
            rows.measure(0, 0);
            rows.layout(0, 0, screen.widthPixels, screen.heightPixels);
            return rows.getChildCount() == 1 && rows.getChildAt(0).findViewById(R.id.btn) != null;
        });
        TextView accept = rows.getChildAt(0).findViewById(R.id.btn);
        TextView name = rows.getChildAt(0).findViewById(R.id.unfriend_item_name);
        assertEquals("Ada", name.getText().toString());
        // the name is seen beside the button, not squeezed out by its label
        assertEquals("Accept", accept.getText().toString());
        // Under native graphics mode, a positive width shows the name keeps room next to the
        // "Accept" label.
        assertTrue(name.getWidth() > 0);
        TestHost.tap(accept);
        // The invite entry switching to ACCEPT marks the end of the accept call.
        TestHost.waitFor(() -> ProviderFactory.getInstance().getInviteFriendProvider().getInviteFriendInfo(ada.user_id)
                .getInviteStatusType() == InviteFriendBean.InviteStatus.ACCEPT);
        // Both sides must see weight 1: Bob at once, and Ada after she signs in again.
        assertEquals(1, friends().queryRelation(ada.user_id, 0).weight);
        UserManager.getInstance().logout();
        TestHost.signIn(ada);
        assertEquals(1, friends().queryRelation(bob.user_id, 0).weight);
    }

    @Test
    public void oneselfAndFriendsAreNotAskedAgain() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User cy = PrivateChatTest.newUser("Cy");
        // After makeFriends, Ada is signed in and Cy is already her friend.
        makeFriends(ada, cy);
        TestHost.launch();
        TestHost.follow(MainActivity.class);

        // a request to oneself fails: the error is shown and the note screen stays open
        ARouter.getInstance().build("/contacts/requestFriend").withLong("user_id", ada.user_id).navigation();
        InviteFriendEditActivity note = TestHost.follow(InviteFriendEditActivity.class);
        // This request targets Ada's own id, which the server refuses.
        TestHost.tap(((ContactTitleBar) note.findViewById(R.id.title_bar)).getToolbar().getRightText());
        // String.valueOf turns a missing toast into "null", so the poll keeps waiting instead of
        // throwing.
        TestHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("yourself"));
        assertFalse(note.isFinishing());
        // asking for a friend's request screen opens nothing
        boolean[] done = new boolean[1];
        // A bare presenter with a view that only records the end of its call, so no screen is
        // involved.
        BeFriendPresenter<ForegroundView> presenter = new BeFriendPresenter<>();
        presenter.attachView(new ForegroundView() {
            @Override
            public void onExecStart(ExecPresenter.Exec<?> exec) {
            }

            @Override
            public void onExecEnd(ExecPresenter.Exec<?> exec) {
                // The one-element array lets the anonymous view set a flag that the waiting lambda
                // can read.
                done[0] = true;
            }
        });
        // Cy is already a friend, so the call should end without starting the request screen.
        presenter.openRequestFriendIfNeeded(cy.user_id, 0);
        TestHost.waitFor(() -> done[0]);
        // A null next-started intent means no activity was launched by the presenter.
        assertNull(TestHost.nextStarted());
    }

    @Test
    public void userWhoAcceptsAutomaticallyBecomesAFriendAtOnce() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User cy = PrivateChatTest.newUser("Cy");
        TestHost.signIn(cy);
        InviteFriendsPresenter settings = new InviteFriendsPresenter();
        // Auto-accept is turned on while Cy is signed in, so the setting belongs to Cy.
        settings.setAutoFriend(true);
        TestHost.waitFor(() -> {
            // wait until the setting reached the server
            try {
                // Polls the notification settings endpoint until it reports auto-friend. A
                // RuntimeException from the call counts as not yet and keeps the poll going.
                return com.kevin.core.http.net.RestClient.builder().url("/xchat/user/userApi/GetNotificationInfo")
                        .build(vchat.common.entity.response.NotificationResponse.class).execute().isAutoFriend();
            } catch (RuntimeException e) {
                return false;
            }
        });

        UserManager.getInstance().logout();
        TestHost.signIn(ada);
        // Because Cy auto-accepts, the apply call itself already returns weight 1, and the stored
        // relation below agrees.
        assertEquals(1, friends().applyFriend(cy.user_id, "hi", 0).weight);
        assertEquals(1, friends().queryRelation(cy.user_id, 0).weight);
    }
}
