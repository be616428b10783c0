/*
 * Buys the first diamond pack through the recharge sheet and the pay sheet with Play billing, then
 * checks the balance on the server. buyFirstPack shows RechargeDiamondsDialog with a callback that
 * records the chosen pack, optionally queues a Play purchase token and opens RoomPayListDialog.
 * The test taps the first pack, then pay_now. feedbackCount reads the size of the pay center's
 * feedback list by reflection, and a rise in it marks the end of each attempt. A cancel, a
 * verified purchase and a replayed token are tried in that order.
 */
package vchat.common.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import java.util.List;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.R;
import vchat.common.entity.ProductInfo;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.widget.dialog.RechargeDiamondsDialog;
import vchat.common.widget.dialog.RoomPayListDialog;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/** Job 34: buying diamonds from the recharge sheet through Google Play and the server's verification. */
@RunWith(RobolectricTestRunner.class)
public class BuyDiamondsTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    @After
    public void signOut() {
        UserManager.getInstance().logout();
    }

    /** The feedback the app posted to the pay center (one entry per cancelled/failed/verified payment). */
    @SuppressWarnings("unchecked")
    private static int feedbackCount() {
        try {
            // PayApi is reached by reflection: its static of(server) returns the instance, whose
            // private feedback list is counted.
            Class<?> api = Class.forName("localserver.PayApi");
            java.lang.reflect.Method of = api.getDeclaredMethod("of", LocalServer.class);
            of.setAccessible(true);
            java.lang.reflect.Field f = api.getDeclaredField("feedback");
            f.setAccessible(true);
            return ((List<Object>) f.get(of.invoke(null, server))).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static <F extends Fragment> F shown(FragmentManager fm, Class<F> type) throws InterruptedException {
        // A one-element array lets the lambda hand the found fragment out.
        Object[] found = new Object[1];
        TestHost.waitFor(() -> {
            for (Fragment f : fm.getFragments()) {
                // A fragment counts only once it has a view, so the caller can look up and tap
                // views inside it.
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    private static RecyclerView filledList(View root, int id) throws InterruptedException {
        RecyclerView list = root.findViewById(id);
        // An adapter, items and laid-out children are all needed before getChildAt(0) returns a
        // row to tap.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    /** Recharge sheet → first diamond pack → pay sheet (as the chat screen joins them) → Google Play → pay. */
    private ProductInfo chosen;

    private RoomPayListDialog buyFirstPack(MainActivity main, String playToken) throws Exception {
        FragmentManager fm = main.getSupportFragmentManager();
        RoomPayListDialog[] sheet = new RoomPayListDialog[1];
        // Reset so the check after the tap proves that this run's callback fired.
        chosen = null;
        RechargeDiamondsDialog.Companion.show(fm, 65, 0, productInfo -> {
            chosen = productInfo;
            // With null, no purchase is queued; the test then expects the payment to end as a
            // cancel with nothing credited.
            if (playToken != null) {
                BillingClient.setNextPurchaseForTest(productInfo.getGoogleProductId(), playToken);
            }
            sheet[0] = new RoomPayListDialog(productInfo, String.valueOf(65));
            sheet[0].showDialog(fm);
        });
        RechargeDiamondsDialog recharge = shown(fm, RechargeDiamondsDialog.class);
        TestHost.tap(filledList(recharge.requireView(), R.id.recycler_view).getChildAt(0));
        assertNotNull(chosen);
        RoomPayListDialog pay = sheet[0];
        TestHost.waitFor(() -> pay.getView() != null);
        filledList(pay.requireView(), R.id.recyclerView); // first channel (preselected) is Google Play
        TestHost.tap(pay.requireView().findViewById(R.id.pay_now));
        return pay;
    }

    @Test
    public void cancelledPurchaseCreditsNothingAndAPlayPurchaseIsCreditedOnce() throws Exception {
        State.User user = server.state.newUser();
        user.nickname = "Buyer";
        user.sex = 1;
        TestHost.signIn(user);
        TestHost.launch();
        MainActivity main = TestHost.follow(MainActivity.class);
        long before = VipManager.getInstance().fetchVipInfo().getBalance();

        // the billing stand-in cancels: the app reports the cancel, nothing is credited
        int fb = feedbackCount();
        buyFirstPack(main, null);
        TestHost.waitFor(() -> feedbackCount() > fb);
        assertEquals(before, VipManager.getInstance().fetchVipInfo().getBalance());

        // a real purchase: verified by the server and credited once (diamonds + gift diamonds)
        String token = "tok-" + user.user_id;
        int fb2 = feedbackCount();
        RoomPayListDialog paid = buyFirstPack(main, token);
        ProductInfo pack = chosen;
        TestHost.waitFor(() -> !paid.isAdded() && feedbackCount() > fb2); // closes once consumed
        // Expected balance is the start plus the pack's diamonds and gift diamonds, for example 0
        // + 100 + 10 = 110.
        long credited = before + pack.getDiamond() + pack.getGift_diamond();
        assertEquals(credited, VipManager.getInstance().fetchVipInfo().getBalance());

        // the same Play purchase token again: the server refuses it, nothing more is credited
        int fb3 = feedbackCount();
        // The same token is queued again; the server must refuse it.
        buyFirstPack(main, token);
        TestHost.waitFor(() -> feedbackCount() > fb3);
        assertEquals(credited, VipManager.getInstance().fetchVipInfo().getBalance());
    }
}
