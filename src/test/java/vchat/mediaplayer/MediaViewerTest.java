/*
 * Checks that tapping a sent picture in a private chat opens the media viewer with an image page.
 * It opens a chat between two new users and picks a picture. It waits until the picture is shown
 * as sent, lays out the message list so its rows exist, taps the first picture view and waits for
 * the viewer to attach an ImageFragment.
 */
package vchat.mediaplayer;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.rong.imlib.RongIMClient;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.im.bean.DisplayMessage;
import vchat.common.manager.UserManager;
import vchat.faceme.R;
import vchat.faceme.TestHost;
import vchat.faceme.message.PrivateChatTest;
import vchat.faceme.message.view.activity.PrivateConversationActivity;

/** Job 26: tapping a picture in a chat opens it full-screen in the media viewer. */
@RunWith(RobolectricTestRunner.class)
public class MediaViewerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The chat helpers read this shared field, so the server is stored there.
        PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        UserManager.getInstance().logout();
        // The IM client keeps its own login, so it is logged out as well as the app user.
        RongIMClient.getInstance().logout();
    }

    @Test
    public void tappingASentPictureOpensTheViewerOnIt() throws Exception {
        PrivateConversationActivity chat = PrivateChatTest.openChat(PrivateChatTest.newUser("Ada"), PrivateChatTest.newUser("Bob"));
        PrivateChatTest.pickPicture();
        // Tapping only works once the single message has finished sending.
        TestHost.waitFor(() -> PrivateChatTest.shown(chat).size() == 1
                && ((DisplayMessage) PrivateChatTest.shown(chat).get(0)).getSentStatus() == DisplayMessage.DisplaySentStatus.SENT);

        RecyclerView rows = chat.findViewById(R.id.rv);
        // Robolectric does not lay views out on its own, so the list is measured and laid out at a
        // fixed 1080x1920 to create its row views.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        View picture = null;
        // The loop stops at the first row that has a picture view, and picture stays null if no
        // row has one.
        for (int i = 0; picture == null && i < rows.getChildCount(); i++) {
            picture = rows.getChildAt(i).findViewById(R.id.iv_send);
        }
        TestHost.tap(picture);
        VideoPlayerActivity viewer = TestHost.follow(VideoPlayerActivity.class);
        TestHost.waitFor(() -> viewer.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ImageFragment));
    }
}
