/*
 * Sends gifts through three panels against a live server: a private chat's gift fragment, a voice
 * room's gift activity and a night club's live gift activity. Each test checks four things: the
 * receiver's gift count, which it reads back from the server; the sender's diamond balance; the
 * message or room event the gift produces; and what the app opens when the wallet is one gift
 * short. Wallets are set directly on the server, and panels and fragments are polled while the
 * main looper's clock is advanced. Manager calls that block run on a worker thread through off.
 * Tests subscribe to EventBus only when they need to, and teardown unregisters them, leaves any
 * room and signs out. One more test buys a gift pack through the billing library, starting from an
 * empty wallet.
 */
package vchat.faceme.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.android.billingclient.api.BillingClient;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.innotech.deercommon.bean.base.BaseResponse;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.imageloader.FaceImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import io.rong.imlib.RongIMClient;

import localserver.PayApi;
import localserver.State;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vchat.common.ad.AdDialogActivity;
import vchat.common.constant.Values;
import vchat.common.entity.GiftBean;
import vchat.common.entity.NightClubRoomInfo;
import vchat.common.entity.ProductInfo;
import vchat.common.entity.RoomFirstPayBean;
import vchat.common.entity.RoomGiftsInfo;
import vchat.common.entity.response.ReceiveGiftsResponse;
import vchat.common.event.GetMessageEvent;
import vchat.common.event.RoomMessageEvent;
import vchat.common.greendao.im.ImGiftBean;
import vchat.common.greendao.im.room.ImRoomGiftBean;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.live.NightClubManager;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.pay.VipAndMatchTimesTest;
import vchat.common.provider.ProviderFactory;
import vchat.common.voice.manager.RoomManager;
import vchat.common.voice.manager.RoomManagerTest;
import vchat.common.web.constant.WebConstant;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.room.LiveRoomGiftActivity;
import vchat.faceme.message.room.RoomGameTest;
import vchat.faceme.message.room.RoomGiftActivity;
import vchat.faceme.message.room.VoiceRoomActivity;
import vchat.faceme.message.view.activity.PrivateConversationActivity;
import vchat.faceme.message.view.fragment.GiftChildPageFragment;
import vchat.faceme.message.view.fragment.GiftFragment;
import vchat.faceme.message.view.fragment.RoomGiftChildPageFragment;
import vchat.faceme.message.view.fragment.RoomGiftFragment;
import vchat.faceme.message.widget.room.GiftBoxDialog;

/** Job 32: gifts from the panels of a private chat, a voice room and a night club room. */
@RunWith(RobolectricTestRunner.class)
public class GiftTest {

    /**
     * Filled by onMessage only while this test is registered on EventBus. Each test gets a new
     * instance, so the list starts empty.
     */
    private final List<GetMessageEvent> received = new ArrayList<>();
    /**
     * How many room messages seen so far carried gift content.
     */
    private int roomGifts;

    @BeforeClass
    public static void startServer() throws Exception {
        RoomManagerTest.startServer();
    }

    /** Runs a manager call on a worker thread, as the presenters do, and waits for it. */
    private static <T> T off(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        TestHost.waitFor(task::isDone);
        return task.get();
    }

    @After
    public void signOut() throws Exception {
        TestHost.end();
        // Registration happens only in some tests, so unregistering is guarded by isRegistered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Leaving the room runs off the main thread, as the presenters run it.
        off(() -> {
            RoomManager.getInstance().leaveRoom();
            return null;
        });
        // Club state held in the manager is reset so the next test starts outside any club.
        NightClubManager.getInstance().resetAll();
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    @Subscribe
    public void onMessage(GetMessageEvent event) {
        received.add(event);
    }

    @Subscribe
    public void onRoomMessage(RoomMessageEvent event) {
        // Adds 1 only when the room message's content is a room gift bean. Any other room message
        // leaves the count unchanged.
        roomGifts += event.getMessage().getMessageContent() instanceof ImRoomGiftBean ? 1 : 0;
    }

    /** A new user with these diamonds, signed in, on the home screen as the app starts. */
    private static State.User start(String name, long diamonds) throws Exception {
        State.User user = PrivateChatTest.newUser(name);
        // The wallet is set on the server before sign-in, so the balance the app first loads
        // already holds these diamonds.
        PayApi.setWallet(PrivateChatTest.server, user.user_id, diamonds, 0);
        TestHost.signIn(user);
        TestHost.launch();
        TestHost.follow(MainActivity.class);
        return user;
    }

    /** How many gifts the user received, as the profile's gift list (GetUserGiftStat) counts them. */
    private static int giftsOf(State.User user) {
        ReceiveGiftsResponse stat = RestClient.builder().url("/xchat.paycenter/payCenterApi/GetUserGiftStat")
                .params("slave_id", user.user_id).build(ReceiveGiftsResponse.class).execute();
        // Adds up the count of every entry the server returns. For example, entries counting 1 and
        // 2 give 3.
        return stat.gift_stat.stream().mapToInt(g -> g.count).sum();
    }

    private static long balance() {
        // Fetched through the VIP manager, so each call asks for the current balance.
        return VipManager.getInstance().fetchVipInfo().getBalance();
    }

    /** The fragment once it shows; time runs meanwhile (the chat opens its panel 200 ms after the tap). */
    private static <F extends Fragment> F shown(FragmentManager fm, Class<F> type) throws InterruptedException {
        Object[] found = new Object[1];
        TestHost.waitFor(() -> {
            // Each poll moves the main looper's clock on by 100 ms. A panel opened 200 ms after
            // the tap therefore shows after about two polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (found[0] = fm.getFragments().stream()
                    .filter(f -> type.isInstance(f) && f.getView() != null).findFirst().orElse(null)) != null;
        });
        return type.cast(found[0]);
    }

    /** Taps the first gift of a panel page once its picture is cached; returns that gift. */
    private static GiftBean tapFirstGift(Fragment page, int listId) throws InterruptedException {
        RecyclerView list = page.requireView().findViewById(listId);
        TestHost.waitFor(() -> list.getChildCount() > 0);
        GiftBean gift = ((BaseQuickAdapter<GiftBean, ?>) list.getAdapter()).getData().get(0);
        // The tap is held back until the gift's picture has a cached file, because the picture
        // must be ready first.
        TestHost.waitFor(() -> FaceImageView.getCachedFilePath(gift.getGiftUrl()) != null);
        TestHost.tap(list.getChildAt(0));
        return gift;
    }

    @Test
    public void chatGiftIsPaidCountedAndReachesTheReceiverAndTooFewDiamondsOpenTheOffer() throws Exception {
        State.User bob = PrivateChatTest.newUser("Bob");
        State.User ada = start("Ada", 100);
        TestHost.waitFor(PrivateChatTest::connected);
        // The receiver's profile is loaded first, as if it had been seen.
        ProviderFactory.getInstance().getUserProvider().loadUser(bob.user_id); // Bob's profile was seen
        ARouter.getInstance().build("/message/conversation/detail").withString("targetId", bob.ry_id)
                .withInt("type", Values.CONVERSATION_PRIVATE).navigation();
        PrivateConversationActivity chat = TestHost.follow(PrivateConversationActivity.class);
        // The gift button is tapped only once the chat has its target user and its charge info.
        TestHost.waitFor(() -> chat.getTargetUser() != null && chat.getChargeInfo() != null);
        TestHost.tap(chat.findViewById(R.id.bt_gift));
        GiftFragment panel = shown(chat.getSupportFragmentManager(), GiftFragment.class);
        Fragment page = shown(panel.getChildFragmentManager(), GiftChildPageFragment.class);
        GiftBean rose = tapFirstGift(page, R.id.gift_list);

        TestHost.waitFor(() -> giftsOf(bob) == 1);
        // The price is taken from the tapped gift. A price of 10, for example, leaves 100 - 10 =
        // 90.
        assertEquals(100 - rose.getGiftPrice(), balance());
        // The chat's last message must be the gift and must have reached SENT. conversations can
        // throw InterruptedException, which the lambda cannot declare, so it is rethrown as an
        // AssertionError.
        TestHost.waitFor(() -> {
            try {
                DisplayConversation c = PrivateChatTest.with(PrivateChatTest.conversations(), bob.ry_id);
                return c != null && c.getMessage() != null && c.getMessage().getContent() instanceof ImGiftBean
                        && c.getMessage().getSentStatus() == DisplayMessage.DisplaySentStatus.SENT;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });

        // too few diamonds: the server refuses and the chat offers free diamonds (ad dialog)
        PayApi.setWallet(PrivateChatTest.server, ada.user_id, rose.getGiftPrice() - 1, 0);
        // Empties the queue of started intents, so that follow finds the intent this tap starts.
        while (TestHost.nextStarted() != null) {
            // drop what was opened before
        }
        TestHost.tap(page.requireView().<RecyclerView>findViewById(R.id.gift_list).getChildAt(0));
        AdDialogActivity offer = TestHost.follow(AdDialogActivity.class);
        assertEquals("Not enough diamonds", ((TextView) offer.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Recharge to get more diamonds.", ((TextView) offer.findViewById(R.id.content)).getText().toString());
        // The refused gift is not counted, so the receiver still has one.
        assertEquals(1, giftsOf(bob));

        // Bob signs in and gets the gift message
        UserManager.getInstance().logout();
        // Registers before the receiver signs in and starts IM services, so the gift message
        // cannot arrive before the listener is there.
        EventBus.getDefault().register(this);
        UserManager.getInstance().initImServices(TestHost.signIn(bob));
        TestHost.waitFor(() -> received.stream().anyMatch(e -> e.message != null && e.message.getContent() instanceof ImGiftBean));
    }

    /** The address of the web page the app opened. */
    private static String page(Intent opened) {
        // The page address is read from the web screen's bundle extra under its URL key.
        return opened.getBundleExtra(WebConstant.KEY_BUNDLE).getString(WebConstant.KEY_URL);
    }

    /** The room screen's gift button: the panel opens on the owner's seat; picks the guest and sends the first gift. */
    private static GiftBean giveTheGuest(VoiceRoomActivity screen, long[] guest) throws Exception {
        TestHost.tap(screen.findViewById(R.id.cl_gift));
        RoomGiftActivity panel = TestHost.follow(RoomGiftActivity.class);
        // Users at index 1 of the panel's room info is taken as the guest, and the same index is
        // tapped in the seat list below. The id goes out through the one-slot array, because the
        // method returns the gift.
        guest[0] = panel.getIntent().<RoomGiftsInfo>getParcelableExtra("room_gifts_info").getUsers().get(1).getUserId();
        RecyclerView users = panel.findViewById(R.id.recyclerView);
        // Waits for at least two rows, so that index 1 exists before it is tapped.
        TestHost.waitFor(() -> users.getChildCount() > 1);
        TestHost.tap(users.getChildAt(1));
        RoomGiftFragment gifts = shown(panel.getSupportFragmentManager(), RoomGiftFragment.class);
        GiftBean gift = tapFirstGift(shown(gifts.getChildFragmentManager(), RoomGiftChildPageFragment.class), R.id.gift_list);
        TestHost.tap(gifts.requireView().findViewById(R.id.send));
        return gift;
    }

    @Test
    public void roomGiftToASeatedGuestIsPaidCountedShownAndRepeatedByTheComboButton() throws Exception {
        State.User ada = start("Ada", 100);
        TestHost.waitFor(PrivateChatTest::connected);
        VoiceRoomActivity screen = RoomGameTest.roomWithAGuest("Kai", 0);
        EventBus.getDefault().register(this);
        long[] guest = new long[1];
        GiftBean rose = giveTheGuest(screen, guest);
        // The guest's server-side record, looked up by the id the panel carried.
        State.User kai = PrivateChatTest.server.state.users.get(guest[0]);

        // The combo button is taken as the first child of the room's game centre, and it only
        // becomes visible after a gift.
        View combo = ((ViewGroup) screen.findViewById(R.id.room_game_center)).getChildAt(0);
        TestHost.waitFor(() -> combo.getVisibility() == View.VISIBLE);
        assertEquals(1, giftsOf(kai));
        assertEquals(100 - rose.getGiftPrice(), balance());
        // Checked after the combo shows. Exactly one room message with gift content has been seen
        // by then.
        assertEquals("the room's messages show the gift", 1, roomGifts);

        TestHost.tap(combo);
        TestHost.waitFor(() -> giftsOf(kai) == 2);
        // The combo sends the same gift again. Two prices come off, so a price of 10 leaves 80.
        assertEquals(100 - 2 * rose.getGiftPrice(), balance());

        // too few diamonds: the room opens the recharge page
        PayApi.setWallet(PrivateChatTest.server, ada.user_id, rose.getGiftPrice() - 1, 0);
        // The same panel steps run with one diamond too few. The gift it returns is not needed.
        giveTheGuest(screen, guest);
        Intent[] next = new Intent[1];
        TestHost.waitFor(() -> (next[0] = TestHost.nextStarted()) != null);
        assertTrue(page(next[0]).contains("recharge"));
        // The refused gift leaves the guest's count at 2.
        assertEquals(2, giftsOf(kai));
    }

    /**
     * Asks the server whether the signed-in user still has the first voice-room payment offer.
     */
    private static boolean firstPay() {
        return RestClient.builder().url("/xchat.paycenter/payCenterApi/checkIsVoiceRoomFirstPay")
                .build(RoomFirstPayBean.class).execute().getIs_first_pay();
    }

    @Test
    public void roomGiftPackIsBoughtThroughPlayAndEndsTheFirstPayOffer() throws Exception {
        // Starts with no diamonds, so after the purchase the balance can only be what the pack
        // gives.
        start("Ada", 0);
        TestHost.waitFor(PrivateChatTest::connected);
        VoiceRoomActivity screen = RoomGameTest.roomWithAGuest("Kai", 0);
        assertTrue(firstPay());
        TestHost.tap(screen.findViewById(R.id.cl_gift));
        RoomGiftActivity panel = TestHost.follow(RoomGiftActivity.class);
        FragmentManager pages = shown(panel.getSupportFragmentManager(), RoomGiftFragment.class).getChildFragmentManager();
        RecyclerView[] packPage = new RecyclerView[1];
        // Looks through every page fragment the panel has added. A list whose first gift has type
        // 1 is kept as the pack page, and the looper clock runs on while the pages load.
        TestHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Fragment f : pages.getFragments()) {
                RecyclerView list = f.getView() == null ? null : f.getView().findViewById(R.id.gift_list);
                if (list != null && list.getChildCount() > 0
                        && ((BaseQuickAdapter<GiftBean, ?>) list.getAdapter()).getData().get(0).getType() == 1) {
                    packPage[0] = list; // the pack comes after the gifts, on the second page
                }
            }
            return packPage[0] != null;
        });
        TestHost.tap(packPage[0].getChildAt(0));
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof GiftBoxDialog && ShadowDialog.getLatestDialog().isShowing());
        ProductInfo pack = RoomManager.getInstance().getGiftInfo().getProduct_info();
        // Tells the billing library which product and purchase token to return next. The nanoTime
        // suffix makes each token unique.
        BillingClient.setNextPurchaseForTest(pack.getGoogleProductId(), "pack-" + System.nanoTime());
        ViewGroup box = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // The dialog's buy control is taken as the last child of its root view.
        TestHost.tap(box.getChildAt(box.getChildCount() - 1));
        VipAndMatchTimesTest.payOnPlay(screen.getSupportFragmentManager());
        // Pack diamonds plus gift diamonds, on top of the starting 0.
        TestHost.waitFor(() -> balance() == pack.getDiamond() + pack.getGift_diamond());
        assertFalse(firstPay());
    }

    @Test
    public void clubGiftGoesToTheHostAndTooFewDiamondsOpenTheRechargePage() throws Exception {
        State.User host = PrivateChatTest.newUser("Host");
        // The club flag is set on the user before sign-in and before the club is created.
        host.night_club_host = 1;
        TestHost.signIn(host);
        // The club is created under the host's session. Its room id is kept so the club can be
        // closed at the end.
        NightClubRoomInfo room = RestClient.builder().url("/xchat/user/userApi/CreateNightClub").build(NightClubRoomInfo.class).execute();
        // Nine diamonds: the first gift costs 10, as the balance of 100 - 10 later shows, so this
        // wallet is one short.
        State.User ada = start("Ada", 9);
        TestHost.waitFor(PrivateChatTest::connected);
        NightClubManager.getInstance().applyJoin(host.user_id);
        // Joining goes through a queue, so the test waits until the manager reports being in the
        // room.
        TestHost.waitFor(() -> NightClubManager.getInstance().isInRoom()); // the queue gave Ada the room

        // too few diamonds for the first gift, a Rose: the panel opens the recharge page
        LiveRoomGiftActivity poor = openClubPanel(balance());
        TestHost.tap(poor.findViewById(R.id.item_1));
        assertTrue(page(TestHost.nextStarted()).contains("recharge"));

        // With the wallet at 100, the gift is paid and the host's count rises to 1.
        PayApi.setWallet(PrivateChatTest.server, ada.user_id, 100, 0);
        TestHost.tap(openClubPanel(balance()).findViewById(R.id.item_1));
        TestHost.waitFor(() -> giftsOf(host) == 1);
        assertEquals(100 - 10, balance());

        // Ada leaves and the host closes the room, so no later test is offered it
        off(() -> {
            NightClubManager.getInstance().leaveRoom();
            return null;
        });
        // The close call needs the host's session, so the host signs in again first.
        TestHost.signIn(host);
        RestClient.builder().url("/xchat/user/userApi/CloseNightClub").params("room_id", room.getRoomId()).build(BaseResponse.class).execute();
    }

    /** The club room's gift button (VideoClubActivity.openGifts), once the gifts and the balance show. */
    private static LiveRoomGiftActivity openClubPanel(long diamonds) throws Exception {
        // Empties the queue of started intents before the panel opens, so that follow finds the
        // panel.
        while (TestHost.nextStarted() != null) {
            // drop what was opened before
        }
        ARouter.getInstance().build("/message/nightclubroom/gift").withInt("gift_type", 4).navigation();
        LiveRoomGiftActivity panel = TestHost.follow(LiveRoomGiftActivity.class);
        // Waits for the first gift item and for the diamonds label to read exactly the expected
        // balance. With 9 diamonds, for example, it waits for "9".
        TestHost.waitFor(() -> panel.findViewById(R.id.item_1).getVisibility() == View.VISIBLE
                && String.valueOf(diamonds).equals(((TextView) panel.findViewById(R.id.left_diamonds)).getText().toString()));
        return panel;
    }
}
