/*
 * Checks what a signed-in user pays, against the local server, to message a host (a user whose
 * user_type is 1). Each test makes fresh users, sets the sender's diamonds through PayApi and
 * opens the chat with PrivateChatTest's helpers. It then types and waits for each row's sent
 * status. Finally it compares the presenter's cached balance, the balance VipManager fetches and
 * the dialogs or bar the chat shows. After each test the activities close and both the app and the
 * IM client sign out.
 */
package vchat.faceme.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;

import io.rong.imlib.RongIMClient;

import localserver.PayApi;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.im.bean.DisplayMessage;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.widget.dialog.MsgToVipDialog;
import vchat.common.widget.dialog.NoFreeMessageDialog;
import vchat.faceme.R;
import vchat.faceme.TestHost;
import vchat.faceme.message.presenter.PrivateConversationPresenterImpl;
import vchat.faceme.message.view.activity.PrivateConversationActivity;

/** Job 22's paid messages: a host's chat costs diamonds, taken by the server as the message goes. */
@RunWith(RobolectricTestRunner.class)
public class PaidMessageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // PrivateChatTest's helpers and the PayApi calls read the server from this static field,
        // so it is set before any test runs.
        PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        // Activities close first, running the main looper once more; only then are the app user
        // and the IM session cleared, so the next test starts signed out.
        TestHost.end();
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    private static long localBalance(PrivateConversationActivity chat) {
        // This is the balance the chat's presenter holds from its charge info. It can differ from
        // the server's wallet until a send updates it.
        return ((PrivateConversationPresenterImpl) chat.getPresenter()).getChargeInfo().getDiamond();
    }

    private static DisplayMessage.DisplaySentStatus status(PrivateConversationActivity chat, int index) {
        // Null while fewer than index + 1 rows are shown, so a waitFor poll keeps going instead of
        // failing on a missing row. Rows follow the order messages were typed, from 0.
        return PrivateChatTest.shown(chat).size() <= index ? null
                : ((DisplayMessage) PrivateChatTest.shown(chat).get(index)).getSentStatus();
    }

    @Test
    public void aPaidMessageGoesOnlyWithDiamondsOnBothSidesAndMovesTheServerBalance() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        ada.freeMessages = 0; // no free messages: every message is paid
        State.User host = PrivateChatTest.newUser("Hana");
        host.user_type = 1;
        PayApi.setWallet(PrivateChatTest.server, ada.user_id, 15, 0);
        PrivateConversationActivity chat = PrivateChatTest.openChat(ada, host);
        assertEquals(15, localBalance(chat));

        PayApi.setWallet(PrivateChatTest.server, ada.user_id, 0, 0); // spent elsewhere: the server refuses
        PrivateChatTest.type(chat, "hello");
        // The app still sees 15 and sends, so row 0 exists and turns FAILED once the server
        // refuses; the local balance stays 15.
        TestHost.waitFor(() -> status(chat, 0) == DisplayMessage.DisplaySentStatus.FAILED);
        assertEquals(15, localBalance(chat));

        PayApi.setWallet(PrivateChatTest.server, ada.user_id, 15, 0);
        PrivateChatTest.type(chat, "hello again");
        TestHost.waitFor(() -> status(chat, 1) == DisplayMessage.DisplaySentStatus.SENT);
        // 15 − 5 = 10: one paid message costs 10 diamonds, taken on the server and mirrored in the
        // presenter.
        assertEquals(5, localBalance(chat));
        assertEquals(5, VipManager.getInstance().fetchVipInfo().getBalance());

        PrivateChatTest.type(chat, "still there?");
        // With 5 left, below the 10 a message costs, nothing is sent. There are still two rows,
        // the text stays in the input box, the no-free-message dialog is up and the server keeps
        // 5.
        assertEquals(2, PrivateChatTest.shown(chat).size());
        assertEquals("still there?", ((EditText) chat.findViewById(R.id.edit_input)).getText().toString());
        assertTrue(chat.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof NoFreeMessageDialog));
        assertEquals(5, VipManager.getInstance().fetchVipInfo().getBalance());
    }

    /** The free-message bar's title, or null while the bar is hidden. */
    private static String freeBar(PrivateConversationActivity chat) {
        return chat.findViewById(R.id.free_message_layout).getVisibility() != View.VISIBLE ? null
                : ((TextView) chat.findViewById(R.id.subcribetofree_title)).getText().toString();
    }

    @Test
    public void theConfiguredFreeMessagesGoUnchargedOneAtATimeWhileTheServerStillCountsOne() throws Exception {
        // The free count comes from the server's config, so the test follows whatever number it is
        // set to.
        int free = ((Number) PrivateChatTest.server.state.config.get("free_message_count")).intValue();
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User host = PrivateChatTest.newUser("Hana");
        host.user_type = 1;
        PayApi.setWallet(PrivateChatTest.server, ada.user_id, 5, 0); // short of a message's price
        PrivateConversationActivity chat = PrivateChatTest.openChat(ada, host);
        String counted = chat.getString(R.string.my_free_message) + " ";
        // The bar's title is the my_free_message text, a space and the configured count.
        assertEquals(counted + free, freeBar(chat));

        ada.freeMessages = 0; // used up on another device: the server refuses, the bar gives it back
        PrivateChatTest.type(chat, "hello");
        // Row 0 fails because the server has no free messages left for this user, yet the bar
        // still shows the full count.
        TestHost.waitFor(() -> status(chat, 0) == DisplayMessage.DisplaySentStatus.FAILED);
        assertEquals(counted + free, freeBar(chat));

        ada.freeMessages = free;
        // Rows 1 to free follow the failed row 0. Each waits for SENT before the next is typed, so
        // free messages go one at a time.
        for (int i = 1; i <= free; i++) {
            int index = i;
            PrivateChatTest.type(chat, "hello " + i);
            TestHost.waitFor(() -> status(chat, index) == DisplayMessage.DisplaySentStatus.SENT);
        }
        // The wallet is still 5 after all of them, so none was charged.
        assertEquals(5, VipManager.getInstance().fetchVipInfo().getBalance());

        // opened again, the chat shows what the server has left: none
        ARouter.getInstance().build("/message/conversation/detail").withString("targetId", host.ry_id).navigation();
        // follow checks that the navigation started a PrivateConversationActivity, builds it and
        // adds it to what TestHost.end closes.
        PrivateConversationActivity again = TestHost.follow(PrivateConversationActivity.class);
        TestHost.waitFor(() -> ((PrivateConversationPresenterImpl) again.getPresenter()).getChargeInfo() != null);
        // With the server's free count spent, the bar shows the free_chance_useup text instead of
        // a count.
        assertEquals(again.getString(R.string.free_chance_useup), freeBar(again));
    }

    @Test
    public void theVipOfferAfterThreePaidMessagesIsShownAgainWhenTheChatIsRecreated() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        ada.freeMessages = 0;
        State.User host = PrivateChatTest.newUser("Hana");
        host.user_type = 1;
        PayApi.setWallet(PrivateChatTest.server, ada.user_id, 30, 0);
        PrivateConversationActivity chat = PrivateChatTest.openChat(ada, host);
        for (int i = 0; i < 3; i++) {
            int index = i;
            PrivateChatTest.type(chat, "hello " + i);
            TestHost.waitFor(() -> status(chat, index) == DisplayMessage.DisplaySentStatus.SENT);
        }
        // The VIP offer appears after the third paid message (30 diamonds at 10 each); the test
        // waits for it before recreating the chat.
        TestHost.waitFor(() -> chat.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MsgToVipDialog));

        // turning the device rebuilds the chat, and the system rebuilds the offer with it
        PrivateConversationActivity again = TestHost.recreate(chat);
        assertTrue(again.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MsgToVipDialog && f.getView() != null));
    }
}
