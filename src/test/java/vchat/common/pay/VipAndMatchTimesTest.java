/*
 * Robolectric tests for buying VIP and match times against the local test server that the whole
 * class shares. Each test creates a fresh user, sets that user's diamonds and VIP seconds through
 * PayApi, then signs in and launches the app. Purchases go through BillingClient's test hook,
 * which sets the next purchase, and are then completed with the pay sheet's first channel.
 * resumeRunOutCountDown fakes a saved free-times count-down that has already ended. signOut undoes
 * the shared state: the TestHost session, the EventBus registration, the presenter's stored finish
 * time and both logins.
 */
package vchat.common.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.blankj.utilcode.util.SPUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.kevin.core.http.net.RestClient;

import io.rong.imlib.RongIMClient;

import localserver.PayApi;
import localserver.State;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vchat.common.R;
import vchat.common.entity.ProductInfo;
import vchat.common.entity.response.ProductListResponse;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipChangeEvent;
import vchat.common.manager.VipManager;
import vchat.common.presenter.VideoMatchTimesPresenter;
import vchat.common.widget.dialog.RoomPayListDialog;
import vchat.common.widget.dialog.TopUpMatchTimesDialog;
import vchat.common.widget.dialog.VipExpireDialog;
import vchat.contacts.match.recommend.BecomeVipActivity;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.PrivateChatTest;

/** Jobs 35 and 36: VIP bought with a Play subscription, the expiry prompt, match times bought and earned. */
@RunWith(RobolectricTestRunner.class)
public class VipAndMatchTimesTest {

    /**
     * Holds the last VipChangeEvent seen while this test is registered; it stays null until one
     * arrives.
     */
    private VipChangeEvent change;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is stored in PrivateChatTest.server, which newUser and the PayApi calls here
        // read.
        PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        TestHost.end();
        // Only the first test registers, so this check keeps the other tests from unregistering a
        // subscriber that was never added.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // The finish time is kept on the presenter's companion and outlives a single test, so it
        // is zeroed to keep a later test from starting with a running count-down.
        VideoMatchTimesPresenter.Companion.setCountdownFinishTime(0);
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    @Subscribe
    public void onVipChange(VipChangeEvent event) {
        change = event;
    }

    /** A new user with these diamonds and VIP seconds left, on the home screen as the app starts. */
    private static MainActivity start(long diamonds, long vipSeconds) throws Exception {
        State.User user = PrivateChatTest.newUser("Vic");
        // The wallet is set before sign-in and launch, so the app's first VIP load already sees
        // these values.
        PayApi.setWallet(PrivateChatTest.server, user.user_id, diamonds, vipSeconds);
        TestHost.signIn(user);
        TestHost.launch();
        return TestHost.follow(MainActivity.class);
    }

    /** On the pay-channel sheet that opened, pays with its first channel, Google Play. */
    public static void payOnPlay(FragmentManager fm) throws InterruptedException {
        // A one-element array lets the polling lambda hand back the sheet it found. It waits until
        // the RoomPayListDialog has a view.
        Fragment[] sheet = new Fragment[1];
        TestHost.waitFor(() -> (sheet[0] = fm.getFragments().stream()
                .filter(f -> f instanceof RoomPayListDialog && f.getView() != null).findFirst().orElse(null)) != null);
        RecyclerView channels = sheet[0].requireView().findViewById(R.id.recyclerView);
        // Waits until the channel rows are bound before pay_now is tapped.
        TestHost.waitFor(() -> channels.getAdapter() != null && channels.getChildCount() > 0);
        TestHost.tap(sheet[0].requireView().findViewById(R.id.pay_now));
    }

    /** A free-times count-down saved before the app closed has run out; the match screen resumes it. */
    private static void resumeRunOutCountDown() {
        // The count-down is saved per user, under a preferences file named by the user id. A
        // finish time one second in the past means it has already run out.
        SPUtils.getInstance(String.valueOf(UserManager.getInstance().getUser().userId))
                .put("video_match_countdown_finish_time", System.currentTimeMillis() - 1000);
        // A new presenter, like the one the match screen creates, reads the saved time when it
        // asks for free times.
        new VideoMatchTimesPresenter().requestFreeTimes();
    }

    @Test
    public void subscribedVipIsVerifiedClosesTheVipScreenAndEarnsNoFreeTimes() throws Exception {
        start(0, 0);
        // Registered only after start, so events raised while the app starts are not recorded;
        // change then reflects the purchase below.
        EventBus.getDefault().register(this);
        VipManager.getInstance().fetchVipInfo();
        BecomeVipActivity screen = Robolectric.buildActivity(BecomeVipActivity.class).setup().get();
        RecyclerView plans = screen.findViewById(vchat.contacts.R.id.become_vip_products);
        TestHost.waitFor(() -> plans.getChildCount() > 0);
        ProductInfo plan = ((BaseQuickAdapter<ProductInfo, ?>) plans.getAdapter()).getData().get(0);
        // System.nanoTime makes each purchase token distinct between runs.
        BillingClient.setNextPurchaseForTest(plan.getGoogle_sub_product_id(), "sub-" + plan.getId() + "-" + System.nanoTime());

        TestHost.tap(screen.findViewById(vchat.contacts.R.id.become_vip_subscribe));
        payOnPlay(screen.getSupportFragmentManager());
        // A verified subscription finishes the VIP screen with RESULT_OK. VIP days then equal the
        // plan's, and the event state is STATE_VIP_RECHARGE.
        TestHost.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(VipManager.getInstance().getVipInfo().isVip());
        assertEquals(plan.getVip_day(), VipManager.getInstance().getVipInfo().getVipDays());
        assertEquals(VipChangeEvent.STATE_VIP_RECHARGE, change.getState());

        // a VIP matches for free: a finished count-down earns no free times
        int free = VipManager.getInstance().getVipInfo().getFreeMatchCount();
        resumeRunOutCountDown();
        TestHost.waitFor(() -> "VIP matches are free already".equals(ShadowToast.getTextOfLatestToast()));
        // fetchVipInfo reloads from the server, so the unchanged count is the server's, not a
        // cached one.
        assertEquals(free, VipManager.getInstance().fetchVipInfo().getFreeMatchCount());
    }

    @Test
    public void vipEndingSoonIsPromptedOnTheMatchTabAndAgainWhenHomeIsRecreated() throws Exception {
        // 24 * 60 * 60 = 86400 seconds, one day of VIP left.
        MainActivity home = start(0, 24 * 60 * 60);
        TestHost.tap(home.findViewById(vchat.faceme.R.id.main_tab_video));
        Fragment tab = home.getSupportFragmentManager().findFragmentByTag("main_tab_1");
        // The prompt is looked for in the tab's parent fragment manager.
        TestHost.waitFor(() -> tab.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof VipExpireDialog));

        // home is made again, as on a rotation: the prompt comes back with its own text
        MainActivity again = TestHost.recreate(home);
        String tip = again.getString(R.string.string_vip_exprie_video_match);
        TestHost.waitFor(() -> again.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof VipExpireDialog && f.getView() != null));
        // allMatch checks every VipExpireDialog present after the recreate, so each one has to
        // show the match-tab text.
        assertTrue(again.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof VipExpireDialog)
                .allMatch(f -> tip.contentEquals(((TextView) f.requireView().findViewById(R.id.tv_tips)).getText())));
    }

    @Test
    public void matchTimesAreBoughtFromTheTopUpAndEarnedWhenTheCountDownEnds() throws Exception {
        MainActivity home = start(0, 0);
        int free = VipManager.getInstance().fetchVipInfo().getFreeMatchCount();
        // Loads the products with from_type 69 straight from the server; the test takes the first
        // as the pack that view_1 buys.
        ProductInfo pack = RestClient.builder().url("/xchat.paycenter/payCenterApiH5/getProductList").params("from_type", 69)
                .build(ProductListResponse.class).execute().getProducts().get(0);
        new TopUpMatchTimesDialog().showDialog(home.getSupportFragmentManager());
        // A click listener on view_1 shows that the dialog has finished binding its product.
        TestHost.waitFor(() -> home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof TopUpMatchTimesDialog
                && f.getView() != null && f.requireView().findViewById(R.id.view_1).hasOnClickListeners()));
        TopUpMatchTimesDialog topUp = (TopUpMatchTimesDialog) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TopUpMatchTimesDialog).findFirst().get();
        BillingClient.setNextPurchaseForTest(pack.getGoogleProductId(), "match-" + System.nanoTime());
        TestHost.tap(topUp.requireView().findViewById(R.id.view_1));
        payOnPlay(home.getSupportFragmentManager());
        // The purchase adds exactly the pack's match_times to the free match count.
        TestHost.waitFor(() -> VipManager.getInstance().getVipInfo().getFreeMatchCount() == free + pack.getMatch_times());

        // a count-down saved before the app closed has run out: resuming it claims the free times once
        resumeRunOutCountDown();
        // The run-out count-down adds one more free match on top of the purchased ones.
        TestHost.waitFor(() -> VipManager.getInstance().getVipInfo().getFreeMatchCount() == free + pack.getMatch_times() + 1);
        // The saved finish time is reset to 0 after the claim, so a later resume has nothing to
        // claim again.
        assertEquals(0, SPUtils.getInstance(String.valueOf(UserManager.getInstance().getUser().userId))
                .getLong("video_match_countdown_finish_time"));
    }
}
