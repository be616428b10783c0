/*
 * Checks that a text received while no app screen is alive raises a notification, and that tapping
 * it leads into the chat with the sender. The launch and main screens are run through to
 * destruction so that only the sign-in and the IM connection remain. A message from a second user
 * is then delivered through RongIMClient's server-delivery hook. The notification's content intent
 * is fired, and the screens it leads to are followed one by one, down to the link that the main
 * screen opens. The link must resolve to SchemeFilterActivity, and that activity must open the
 * private chat aimed at the sender.
 */
package vchat.common.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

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

import vchat.common.greendao.im.ImTextBean;
import vchat.common.manager.UserManager;
import vchat.faceme.TestHost;
import vchat.faceme.activity.LaunchActivity;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.PrivateChatTest;
import vchat.faceme.message.view.activity.PrivateConversationActivity;

/** Job 27: a text that arrives while the app is closed is notified; tapping it starts the app into that chat. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The started server is kept in PrivateChatTest's static field rather than a field of this
        // class.
        PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        // Both the app user and the IM client are logged out, so the next test starts signed out
        // and disconnected.
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    @Test
    public void tappingAMessageNotificationOpensThatChat() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        TestHost.signIn(ada);
        // The launch screen is destroyed straight away, and the main screen it starts is built
        // from that intent and destroyed too, leaving no live activity.
        TestHost.launch().pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class, TestHost.nextStarted()).setup().pause().stop().destroy();
        // The message can reach the device only once the IM client is connected.
        TestHost.waitFor(PrivateChatTest::connected);

        ImTextBean text = new ImTextBean();
        text.content = "are you there?";
        // Delivered from the second user's IM id to the signed-in user's IM id, as a private
        // conversation.
        RongIMClient.deliverFromServer(bob.ry_id, ada.ry_id, Conversation.ConversationType.PRIVATE, text);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // A single notification is expected, so the first one is the message's.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // Firing the PendingIntent records the started activity, which TestHost.follow then picks
        // up.
        shown.contentIntent.send();

        TestHost.follow(LaunchActivity.class);
        TestHost.follow(MainActivity.class);
        Intent link = TestHost.nextStarted();
        // The package manager resolves the link against the manifest's intent filters, which shows
        // that SchemeFilterActivity is the screen that handles it.
        ResolveInfo opener = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(SchemeFilterActivity.class.getName(), opener.activityInfo.name);
        // Robolectric records the started intent but does not start the activity, so it is built
        // by hand from the link.
        Robolectric.buildActivity(SchemeFilterActivity.class, link).setup();
        PrivateConversationActivity chat = TestHost.follow(PrivateConversationActivity.class);
        assertEquals(bob.ry_id, chat.getIntent().getStringExtra("targetId"));
    }
}
