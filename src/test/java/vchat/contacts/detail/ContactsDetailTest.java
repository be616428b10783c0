/*
 * Robolectric test of the user profile card. It seeds the server state with a gift sent to Bob and
 * a live room for him, then opens the detail route while signed in as Ada. The card is read
 * through texts, which gathers the visible text of the whole window. The add-friend label is found
 * through withText and tapped, and the test checks that this opens the note screen for Bob.
 */
package vchat.contacts.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;

import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;

import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.manager.UserManager;
import vchat.contacts.R;
import vchat.contacts.addfriend.InviteFriendEditActivity;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.PrivateChatTest;

/** Job 10: a user opens on the profile card with gifts and live badge, and can be asked to be a friend. */
@RunWith(RobolectricTestRunner.class)
public class ContactsDetailTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        // Logs out of the app account and the IM client after every test.
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    /**
     * Depth-first collection of text: each visible TextView gives its text plus a newline, and
     * TextViews that are not visible give nothing. Only a TextView's own visibility is checked, so
     * a hidden container's visible children are still gathered. For example, a group holding a
     * visible "Rose x3" and a gone label yields "Rose x3\n". Views that are neither TextViews nor
     * groups yield "".
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /**
     * Returns the first TextView, in pre-order, whose text equals the given string exactly, or
     * null if none does. Visibility is not checked here.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void userCardShowsGiftsAndLiveAndCanBeAskedToBeAFriend() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        // One gift entry from Ada to Bob with a count of 3; the card is expected to show it as
        // "Rose x3".
        Map<String, Object> rose = new HashMap<>();
        rose.put("from", ada.user_id);
        rose.put("to", bob.user_id);
        rose.put("gift_id", 7);
        rose.put("name", "Rose");
        rose.put("count", 3);
        PrivateChatTest.server.state.giftsSent.add(rose);
        Map<String, Object> room = new HashMap<>();
        room.put("room_id", 55);
        // Live rooms are keyed by user id, so this entry makes Bob show as live.
        PrivateChatTest.server.state.liveRooms.put(bob.user_id, room);
        TestHost.signIn(ada);
        TestHost.launch();
        TestHost.follow(MainActivity.class);

        ARouter.getInstance().build("/contacts/detail").withLong("user_id", bob.user_id).navigation();
        ContactsDetailActivity card = TestHost.follow(ContactsDetailActivity.class);
        View root = card.getWindow().getDecorView();
        // Polls until the gift line and the live label both appear, since the card fills in after
        // its server calls return.
        TestHost.waitFor(() -> texts(root).contains("Rose x3") && texts(root).contains(card.getString(R.string.detail_live_now)));
        assertTrue(texts(root).contains("ID:" + bob.nick_id));

        // The add-friend control is found by its label text rather than by an id.
        TestHost.tap(withText(root, card.getString(R.string.video_date_add_friend)));
        Intent note = TestHost.follow(InviteFriendEditActivity.class).getIntent();
        // The note screen must receive Bob's id; 0 is the default if the extra is missing.
        assertEquals(bob.user_id, note.getLongExtra("user_id", 0));
        // Takes Bob's live room back out of the shared server state; the gift entry is left in
        // place.
        PrivateChatTest.server.state.liveRooms.remove(bob.user_id);
    }
}
