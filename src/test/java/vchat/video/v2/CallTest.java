package vchat.video.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.android.arouter.launcher.ARouter;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import localserver.PayApi;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import vchat.common.call.CallManager;
import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;
import vchat.faceme.message.PrivateChatTest;
import vchat.common.widget.RandomCallView;
import vchat.common.widget.dialog.CommonDialog;
import vchat.contacts.detail.ContactsDetailActivity;
import vchat.video.R;
import vchat.video.dialog.FaceVideo2QuickChargeDialog;

/** Job 28: a paid 1-to-1 call from a profile card, its per-minute charge, hang-up and refusal; a free minute. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private RtcEngine peer;
    private final List<ActivityController<FaceVideo2Activity>> screens = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        if (peer != null) {
            peer.leaveChannel();
        }
        for (ActivityController<FaceVideo2Activity> screen : screens) {
            // ended() has already destroyed some screens; only the rest are taken down.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        TestHost.end();
        CallManager.getInstance().cancelCall();
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    private static State.User host(String name) {
        State.User host = PrivateChatTest.newUser(name);
        host.user_type = 1;
        host.sex = 2;
        return host;
    }

    /** The call screen the app opens, run as a device runs it (closed in ended()). */
    private FaceVideo2Activity screen() throws Exception {
        Intent[] next = new Intent[1];
        TestHost.waitFor(() -> (next[0] = TestHost.nextStarted()) != null);
        assertEquals(FaceVideo2Activity.class.getName(), next[0].getComponent().getClassName());
        // nextStarted() only records the intent. setup() runs the screen through create, start and
        // resume.
        screens.add(Robolectric.buildActivity(FaceVideo2Activity.class, next[0]).setup());
        return screens.get(screens.size() - 1).get();
    }

    /** Waits for the call screen to close itself, then lets the system destroy it. */
    private void ended(FaceVideo2Activity screen) throws Exception {
        // Robolectric does not destroy a finishing activity by itself, so the test drives the rest
        // of its lifecycle.
        TestHost.waitFor(screen::isFinishing);
        // get() throws if this screen was not built by screen().
        screens.stream().filter(c -> c.get() == screen).findFirst().get().pause().stop().destroy();
    }

    /** The caller, signed in with these diamonds, taps video call on the host's profile card. */
    private FaceVideo2Activity call(State.User caller, State.User host, long diamonds) throws Exception {
        PayApi.setWallet(PrivateChatTest.server, caller.user_id, diamonds, 0);
        TestHost.signIn(caller);
        TestHost.startHome();
        ARouter.getInstance().build("/contacts/detail").withLong("user_id", host.user_id).navigation();
        ContactsDetailActivity card = TestHost.follow(ContactsDetailActivity.class);
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its label text; get(0) throws if no view shows it.
        card.getWindow().getDecorView().findViewsWithText(found, card.getString(vchat.contacts.R.string.detail_video_call),
                View.FIND_VIEWS_WITH_TEXT);
        TestHost.tap(found.get(0));
        return feeShown();
    }

    /** The call screen the tap opened, with its fee; on mobile data the app asks once and the user allows it. */
    private FaceVideo2Activity feeShown() throws Exception {
        // The mobile-data question shows only when mobile data is not yet allowed.
        if (!ConfigManager.getInstance().isMobileAllowed()) {
            TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
            TestHost.tap(ShadowDialog.getLatestDialog().findViewById(vchat.common.R.id.common_dialog_confirm));
        }
        FaceVideo2Activity call = screen();
        TestHost.waitFor(() -> call.findViewById(R.id.ll_fee).getVisibility() == View.VISIBLE);
        return call;
    }

    /** The other side's app in the channel, sending audio (so the caller connects). */
    private RtcEngine join(String channel, State.User user) throws Exception {
        peer = RtcEngine.create(RuntimeEnvironment.getApplication(), "peer", new IRtcEngineEventHandler() {
        });
        // The user id is cast to Agora's int uid, so ids past the int range would wrap.
        peer.joinChannel(null, channel, "", (int) user.user_id);
        return peer;
    }

    /**
     * Built as Bob's hang-up to the caller. ring() reuses it and only switches callType to
     * CALL_VIDEO.
     */
    private static ImCallMessageBean hangUp(String channel, State.User caller) {
        ImCallMessageBean bean = new ImCallMessageBean();
        bean.channelId = channel;
        bean.callType = ImCallMessageBean.CallType.CALL_HANG_UP;
        bean.start_call_type = ImCallMessageBean.CallType.CALL_VIDEO;
        bean.hang_up_type = ImCallMessageBean.HangUpType.USER_CLOSE;
        bean.setHangUpInfo(caller.user_id, 1, ImCallMessageBean.HangUpType.USER_CLOSE, 60);
        return bean;
    }

    @Test
    public void callToAHostConnectsIsChargedAndEndsWithTheCallInTheChat() throws Exception {
        State.User bob = host("Bob");
        State.User ada = PrivateChatTest.newUser("Ada");
        FaceVideo2Activity call = call(ada, bob, 500);
        TestHost.tap(call.findViewById(R.id.btn_fee_call));
        String channel = CallManager.getInstance().getCallOperator().getChannelId();
        // Bob joins only after the caller shows the calling state.
        TestHost.waitFor(() -> call.<TextView>findViewById(R.id.tv_state).getText().equals(call.getString(R.string.face_video2_calling)));

        // Bob takes the call: his app joins the channel
        join(channel, bob);
        TestHost.waitFor(() -> call.findViewById(R.id.btn_message).getVisibility() == View.VISIBLE);
        // The first minute costs 60 diamonds, so 500 drops to 440 once connected.
        TestHost.waitFor(() -> VipManager.getInstance().fetchVipInfo().getBalance() == 500 - 60);

        // Bob hangs up: both ends leave, the screen closes, the call stays in the chat
        RongIMClient.deliverFromServer(bob.ry_id, ada.ry_id, Conversation.ConversationType.PRIVATE, hangUp(channel, ada));
        peer.leaveChannel();
        ended(call);
        assertTrue(PrivateChatTest.with(PrivateChatTest.conversations(), bob.ry_id).getMessage().getContent() instanceof ImCallMessageBean);
    }
    /** The caller, with an empty wallet and one free call, at home: its free call button, once it knows of the free call. */
    private static RandomCallView freeCallButton(State.User caller) throws Exception {
        PayApi.setWallet(PrivateChatTest.server, caller.user_id, 0, 0);
        PayApi.setFreeVideoTimes(PrivateChatTest.server, caller.user_id, 1);
        TestHost.signIn(caller);
        MainActivity home = TestHost.startHome();
        RandomCallView free = home.findViewById(vchat.contacts.R.id.rcv);
        // The button gets its click listener only once the app knows of the free call; tapping
        // earlier would do nothing.
        TestHost.waitFor(() -> free.getFreeView() != null && free.getFreeView().hasOnClickListeners());
        return free;
    }

    @Test
    public void aFreeMinuteLetsAnEmptyWalletCallTheHostHomeOffers() throws Exception {
        State.User bob = host("Bob");
        // Bob is the only host with a fresh heartbeat, so he is the one the free button calls, as
        // asserted below.
        bob.lastHeartbeat = System.currentTimeMillis();
        State.User ada = PrivateChatTest.newUser("Ada");
        RandomCallView free = freeCallButton(ada);
        TextView count = (TextView) free.getCachedView(vchat.common.R.id.tvFreeCount);
        assertEquals("Free Call: 1", count.getText().toString());
        TestHost.tap(free.getFreeView());
        FaceVideo2Activity call = feeShown();
        TestHost.tap(call.findViewById(R.id.btn_fee_call));
        CallManager.CallOperator operator = CallManager.getInstance().getCallOperator();
        assertEquals(bob.user_id, operator.getSendToUser().getUserId());

        join(operator.getChannelId(), bob);
        TestHost.waitFor(() -> call.findViewById(R.id.btn_message).getVisibility() == View.VISIBLE);
        // the first minute is free: its charge and the balance check near its end let the empty wallet on
        ShadowSystemClock.advanceBy(Duration.ofSeconds(56));
        TextView time = call.findViewById(R.id.tv_time);
        TestHost.waitFor(() -> time.getText().toString().equals(call.getString(R.string.face_video2_free_left, 4)));
        assertFalse(call.isFinishing());
        // the second is charged, and the server refuses it
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        ended(call);
        // The refused charge takes nothing; the wallet stays at 0.
        assertEquals(0, VipManager.getInstance().fetchVipInfo().getBalance());

        // the free call is used up: home's button now places a paid call, which the empty wallet can't pay
        TestHost.tap(free.getFreeView());
        FaceVideo2Activity paid = feeShown();
        assertEquals(View.INVISIBLE, count.getVisibility());
        // The fee hint shows because the wallet holds less than a minute's 60 diamonds.
        assertEquals(View.VISIBLE, paid.findViewById(R.id.tv_fee_hint).getVisibility());
        TestHost.tap(paid.findViewById(R.id.btn_fee_cancel));
        ended(paid);
    }

    @Test
    public void aFreeCallUsedUpBeforeItsFreeMinuteEndsTheCall() throws Exception {
        State.User bob = host("Bob");
        bob.lastHeartbeat = System.currentTimeMillis();
        State.User ada = PrivateChatTest.newUser("Ada");
        TestHost.tap(freeCallButton(ada).getFreeView());
        FaceVideo2Activity call = feeShown();
        TestHost.tap(call.findViewById(R.id.btn_fee_call));
        // her free call goes on another device first: the server refuses the free minute
        PayApi.setFreeVideoTimes(PrivateChatTest.server, ada.user_id, 0);
        join(CallManager.getInstance().getCallOperator().getChannelId(), bob);
        ended(call);
        assertEquals(call.getString(R.string.you_have_insuficient_diamond_please_recharge_start), ShadowToast.getTextOfLatestToast());
    }

    /** Ada's app rings Bob: she is in the channel and her CALL message reaches him. */
    private String ring(State.User ada, State.User bob) throws Exception {
        // The timestamp gives each ring its own channel, so the second ring does not reuse the
        // first.
        String channel = ada.user_id + "_" + bob.user_id + "_" + System.currentTimeMillis();
        // Here the peer is Ada's side, joined before the CALL message reaches Bob.
        join(channel, ada);
        ImCallMessageBean bean = hangUp(channel, ada);
        bean.callType = ImCallMessageBean.CallType.CALL_VIDEO;
        bean.start_user_id = ada.user_id;
        RongIMClient.deliverFromServer(ada.ry_id, bob.ry_id, Conversation.ConversationType.PRIVATE, bean);
        return channel;
    }

    @Test
    public void incomingCallIsAcceptedOrRefusedAndTheCallerHearsOfIt() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = host("Bob");
        TestHost.signIn(bob);
        TestHost.startHome();

        ring(ada, bob);
        FaceVideo2Activity call = screen();
        TestHost.waitFor(() -> call.findViewById(R.id.btn_accept).getVisibility() == View.VISIBLE);
        TestHost.tap(call.findViewById(R.id.btn_accept));
        TestHost.waitFor(() -> call.findViewById(R.id.btn_message).getVisibility() == View.VISIBLE);
        TestHost.tap(call.findViewById(R.id.btn_hangup));
        ended(call);
        // join() in the next ring replaces peer, and @After leaves only the last engine, so this
        // one leaves now.
        peer.leaveChannel();

        // a second call is refused while it rings
        ring(ada, bob);
        FaceVideo2Activity second = screen();
        TestHost.waitFor(() -> second.findViewById(R.id.btn_accept).getVisibility() == View.VISIBLE);
        TestHost.tap(second.findViewById(R.id.btn_hangup));
        ended(second);

        // Ada's app has both ends in her chat with Bob
        UserManager.getInstance().logout();
        // Ada signs in again so her app loads the chat that holds both calls.
        UserManager.getInstance().initImServices(TestHost.signIn(ada));
        TestHost.waitFor(() -> {
            try {
                DisplayConversation chat = PrivateChatTest.with(PrivateChatTest.conversations(), bob.ry_id);
                return chat != null && ((ImCallMessageBean) chat.getMessage().getContent()).callType
                        == ImCallMessageBean.CallType.CALL_HANG_UP;
            } catch (InterruptedException e) {
                // The lambda cannot throw the checked exception, so it is wrapped.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void tooFewDiamondsOfferARechargeAndAnEmptyWalletEndsTheCall() throws Exception {
        State.User bob = host("Bob");
        State.User ada = PrivateChatTest.newUser("Ada");
        // 59 is one short of the first minute's 60, so the fee hint shows and the call offers a
        // quick charge.
        FaceVideo2Activity call = call(ada, bob, 59);
        assertEquals(View.VISIBLE, call.findViewById(R.id.tv_fee_hint).getVisibility());
        TestHost.tap(call.findViewById(R.id.btn_fee_call));
        TestHost.waitFor(() -> call.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FaceVideo2QuickChargeDialog));
        TestHost.tap(call.findViewById(R.id.btn_fee_cancel));
        ended(call);

        // a minute's diamonds: the first minute is paid, the server refuses the second, the call ends
        FaceVideo2Activity paid = call(ada, bob, 60);
        TestHost.tap(paid.findViewById(R.id.btn_fee_call));
        join(CallManager.getInstance().getCallOperator().getChannelId(), bob);
        TestHost.waitFor(() -> VipManager.getInstance().fetchVipInfo().getBalance() == 0);
        assertEquals(View.VISIBLE, paid.findViewById(R.id.btn_message).getVisibility());
        // 61 s passes the first minute, so the second charge is refused and the call ends.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        ended(paid);
        assertEquals(0, VipManager.getInstance().fetchVipInfo().getBalance());
    }
}
