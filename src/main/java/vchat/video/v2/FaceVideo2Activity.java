/*
 * Runs one 1-to-1 voice or video call screen on top of the call that CallManager currently holds.
 * onCreate takes that operator, binds the views and registers for EventBus, then asks for
 * permissions. A grant hands control to FaceVideo2Presenter, which drives the screen through the
 * contract callbacks: video views, invite, ring or connected state, timers and the fee panel. Chat
 * and gift lines arrive through VideoMsgPresenter and EventBus events. Every end of the call
 * reaches onCallOperated, which finishes the screen once. onDestroy undoes the setup only when
 * onCreate got past its null-operator check.
 */
package vchat.video.v2;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.permission.PermissionManager;
import com.kevin.core.utils.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

import vchat.common.call.CallManager;
import vchat.common.entity.GiftBean;
import vchat.common.event.GetMessageEvent;
import vchat.common.event.VideoQuickChargeEvent;
import vchat.common.greendao.user.UserBase;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.provider.ProviderFactory;
import vchat.video.R;
import vchat.video.contract.VideoMsgContract;
import vchat.video.dialog.FaceVideo2QuickChargeDialog;
import vchat.video.presenter.VideoMsgPresenter;
import vchat.video.view.FaceVideo2KeyBoard;

/**
 * The 1-to-1 voice / video call (CallManager.navigateToCallActivity): the other side's video
 * fills the screen, the own camera sits in a corner. An incoming call rings until it is accepted
 * or refused; an outgoing paid call first shows its price. Once connected the caller pays each
 * minute, and both sides can chat and send gifts. Any end of the call closes the screen.
 */
@Route(path = "/video/face_video_v2")
public class FaceVideo2Activity extends ForegroundActivity<FaceVideo2Presenter>
        implements FaceVideo2Contract.View, VideoMsgContract.View {

    /** Gift panel type of a private call (the live room's is 4). */
    private static final int GIFT_TYPE_CALL = 1;

    /**
     * These views are bound only after onCreate finds an operator; when it finishes early they all
     * stay null.
     */
    private FrameLayout remoteView;
    private FrameLayout localView;
    private TextView stateView;
    private TextView priceView;
    private TextView timeView;
    private TextView giftCountView;
    private View feePanel;
    private TextView feeView;
    private View feeHint;
    private View acceptButton;
    private View messageButton;
    private View giftButton;
    private LinearLayout messageList;
    private ScrollView messageScroll;

    /**
     * Captured once in onCreate; onDestroy treats a non-null value as proof that registration and
     * call-status setup ran, so its cleanup is skipped otherwise.
     */
    private CallManager.CallOperator operator;
    private UserBase peer;
    private long chargeNum;
    /**
     * Running total of setMessageCount values for this screen; it starts at 0 and is never reset.
     */
    private int giftCount;
    /**
     * Set on the first onCallOperated so that later end callbacks do not call finish() again.
     */
    private boolean closed;

    @Override
    protected void onPrePresenterInit() {
        // Registers the chat presenter as an extend presenter; the message button and onMessage
        // later fetch it by class with getExtendPresenter.
        registerExtendPresenter(new VideoMsgPresenter());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        operator = CallManager.getInstance().getCallOperator();
        // Returning here skips setContentView and EventBus registration, so onDestroy must (and
        // does) check operator before undoing them.
        if (operator == null) {
            // The call ended before the screen came up.
            finish();
            return;
        }
        // Paired with onActivityDestroyed and setCallStatus(false) in onDestroy, which run only on
        // this same non-null-operator path.
        CallManager.getInstance().setActivityExists();
        ProviderFactory.getInstance().getVideoServiceProvider().setCallStatus(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_face_video2);
        remoteView = findViewById(R.id.remote_view);
        localView = findViewById(R.id.local_view);
        stateView = findViewById(R.id.tv_state);
        priceView = findViewById(R.id.tv_price);
        timeView = findViewById(R.id.tv_time);
        giftCountView = findViewById(R.id.tv_gift_count);
        feePanel = findViewById(R.id.ll_fee);
        feeView = findViewById(R.id.tv_fee);
        feeHint = findViewById(R.id.tv_fee_hint);
        acceptButton = findViewById(R.id.btn_accept);
        messageButton = findViewById(R.id.btn_message);
        giftButton = findViewById(R.id.btn_gift);
        messageList = findViewById(R.id.ll_messages);
        messageScroll = findViewById(R.id.sv_messages);

        // The other party; its name and avatar head the screen, and chat sends and the gift panel
        // are addressed to it.
        peer = operator.getSendToUser();
        this.<TextView>findViewById(R.id.tv_name).setText(peer.getShowNickname());
        this.<FaceImageView>findViewById(R.id.avatar).loadImage(peer.getAvatar());

        findViewById(R.id.btn_hangup).setOnClickListener(v -> presenter.refuseCall());
        acceptButton.setOnClickListener(v -> {
            // Hiding the button before acceptCall keeps a second tap from accepting twice.
            acceptButton.setVisibility(View.GONE);
            presenter.acceptCall();
        });
        findViewById(R.id.btn_fee_call).setOnClickListener(v -> onFeeCallClick());
        // Dismissing the price panel drops the outgoing call as well as the panel.
        findViewById(R.id.btn_fee_cancel).setOnClickListener(v -> {
            feePanel.setVisibility(View.GONE);
            presenter.refuseCall();
        });
        messageButton.setOnClickListener(v -> new FaceVideo2KeyBoard(text -> {
            // Text is sent only when the peer has a RyId; otherwise the typed text is dropped
            // silently. The callback is a Kotlin function, so it must return Unit.
            if (peer.getRyId() != null) {
                getExtendPresenter(VideoMsgPresenter.class).sendFreeMsg(text.toString(), peer.getRyId(), peer);
            }
            return kotlin.Unit.INSTANCE;
        }).showDialog(getSupportFragmentManager()));
        // Opens the gift panel through ARouter with the private-call gift type and the peer passed
        // as a Serializable extra.
        giftButton.setOnClickListener(v -> ARouter.getInstance().build("/message/nightclubroom/gift")
                .withInt("gift_type", GIFT_TYPE_CALL)
                .withSerializable("gift_user_type", peer)
                .navigation(this));

        EventBus.getDefault().register(this);
        // Requested last, so the views and the presenter exist before any permission callback
        // touches them.
        requestCallPermissions();
    }

    @Nullable
    @Override
    protected FaceVideo2Presenter createPresenter() {
        return new FaceVideo2Presenter();
    }

    /** The call needs the microphone, and the camera for a video call; without them it ends. */
    private void requestCallPermissions() {
        // A voice call asks only for the microphone; a video call asks for the microphone and the
        // camera.
        String[] permissions = operator.isVoiceCall()
                ? new String[]{Manifest.permission.RECORD_AUDIO}
                : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        // Grant calls setSpeakerOn(false), which the contract documents as what starts the call.
        // Denial and the third callback both call hangUpCall; the third also returns true.
        PermissionManager.requestPermissions(this,
                () -> presenter.setSpeakerOn(false),
                denied -> presenter.hangUpCall(),
                () -> {
                    presenter.hangUpCall();
                    return true;
                },
                permissions);
    }

    /** Rings the callee when the balance covers a minute (or free minutes are left), else recharge. */
    private void onFeeCallClick() {
        // Reads the operator again instead of using the field, because the call may have ended
        // while the fee panel was showing.
        CallManager.CallOperator current = CallManager.getInstance().getCallOperator();
        if (current == null) {
            return;
        }
        // Either condition is enough. For example, a zero balance with getFreeMin() of 2 still
        // goes ahead, while a short balance with no free minutes opens the recharge dialog and
        // leaves the panel up.
        if (current.hasEnoughDiamond() || current.getFreeMin() > 0) {
            feePanel.setVisibility(View.GONE);
            presenter.loadChargeInfo();
        } else {
            new FaceVideo2QuickChargeDialog().showDialog(getSupportFragmentManager());
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen ends the call (refuses a call still ringing).
        presenter.refuseCall();
    }

    @Override
    public void onCallOperated(boolean operated, @Nullable CallManager.CallOperator operator) {
        // Both arguments are ignored; any end, whether operated or not, just closes the screen
        // once.
        if (!closed) {
            closed = true;
            finish();
        }
    }

    @Override
    public void onBindLocaleView(@NonNull View view) {
        // A view that already has a parent cannot be added to another, so the engine's view is
        // first taken out of any FrameLayout holding it.
        detach(view);
        // Clearing first keeps at most one camera view in the corner even when the presenter binds
        // again.
        localView.removeAllViews();
        localView.addView(view);
    }

    @Override
    public void onBindRemoveView(@NonNull View view) {
        detach(view);
        remoteView.removeAllViews();
        remoteView.addView(view);
    }

    private static void detach(View view) {
        if (view.getParent() instanceof FrameLayout) {
            ((FrameLayout) view.getParent()).removeView(view);
        }
    }

    @Override
    public void showInvite(boolean isVoice, @NonNull UserBase toUser, long fee, boolean aliveCountdown) {
        chargeNum = fee;
        // A voice call has no own camera to show, so the corner view is hidden.
        localView.setVisibility(isVoice ? View.GONE : View.VISIBLE);
        // A fee of 0 shows the free text; any positive fee is formatted as an int, so 30 gives the
        // fee string with 30.
        priceView.setText(fee > 0 ? getString(R.string.face_video2_fee, (int) fee) : getString(R.string.face_video2_free));
    }

    @Override
    public void updateCallState(boolean connected, boolean incoming, boolean isVoice, long chargeNum) {
        // Connected wins over incoming: it hides the accept button and the fee panel and shows the
        // timer, chat and gift buttons. While ringing, only an incoming call gets the accept
        // button.
        if (connected) {
            stateView.setText(R.string.face_video2_connected);
            acceptButton.setVisibility(View.GONE);
            feePanel.setVisibility(View.GONE);
            timeView.setVisibility(View.VISIBLE);
            messageButton.setVisibility(View.VISIBLE);
            giftButton.setVisibility(View.VISIBLE);
        } else if (incoming) {
            stateView.setText(isVoice ? R.string.face_video2_incoming_voice : R.string.face_video2_incoming_video);
            acceptButton.setVisibility(View.VISIBLE);
        } else {
            stateView.setText(R.string.face_video2_calling);
        }
    }

    @Override
    public void showRemainingTime(long seconds) {
        // Shows the seconds still covered by the current free minute; 42 is passed straight into
        // the format string as 42.
        timeView.setVisibility(View.VISIBLE);
        timeView.setText(getString(R.string.face_video2_free_left, (int) seconds));
    }

    @Override
    public void showPrice(long duration) {
        timeView.setVisibility(View.VISIBLE);
        // The duration comes in milliseconds and formatDuration gets seconds, so 125000 becomes
        // 125.
        timeView.setText(DateUtil.formatDuration(duration / 1000));
    }

    @Override
    public void showFeeDialog(long chargeNum, boolean enoughDiamond) {
        feeView.setText(getString(R.string.face_video2_fee, (int) chargeNum));
        // The hint stays visible only when enoughDiamond is false, so the user sees the balance is
        // short before tapping call.
        feeHint.setVisibility(enoughDiamond ? View.GONE : View.VISIBLE);
        feePanel.setVisibility(View.VISIBLE);
    }

    /** The gift panel lists the gifts itself (LiveRoomGiftActivity). */
    @Override
    public void showGifts(@Nullable ArrayList<GiftBean> gifts) {
    }

    /** A gift came in: its diamonds add to what this call earned. */
    @Override
    public void setMessageCount(int count) {
        // Counts add up across calls: 10 and then 5 show 15.
        giftCount += count;
        giftCountView.setVisibility(View.VISIBLE);
        giftCountView.setText(getString(R.string.face_video2_gift_count, giftCount));
    }

    @Override
    public void showMessage(@NonNull FaceVideo2Contract.MessageData message) {
        String line;
        // The first non-null field wins, checked in the order text in, text out, gift in, gift
        // out; the type number is never consulted. A message with none of them adds no line.
        if (message.getMessage() != null) {
            line = getString(R.string.face_video2_msg_text, nameOf(message.getMessage().getUser()), message.getMessage().getContent());
        } else if (message.getMessageOut() != null) {
            line = getString(R.string.face_video2_msg_text, nameOf(message.getMessageOut().getUser()), message.getMessageOut().getContent());
        } else if (message.getGiftIn() != null) {
            line = getString(R.string.face_video2_msg_gift, nameOf(message.getGiftIn().getUser()), message.getGiftIn().getGift().getGitfName());
        } else if (message.getGiftOut() != null) {
            // An outgoing gift has no sender shown, so nameOf(null) labels it with the own-side
            // string.
            line = getString(R.string.face_video2_msg_gift, nameOf(null), message.getGiftOut().getGift().getGitfName());
        } else {
            return;
        }
        TextView text = new TextView(this);
        text.setTextColor(0xFFFFFFFF);
        text.setText(line);
        messageList.addView(text);
        // The scroll is posted so it runs after the new line has been laid out; scrolling at once
        // would stop short of it.
        messageScroll.post(() -> messageScroll.fullScroll(View.FOCUS_DOWN));
    }

    private String nameOf(@Nullable UserBase user) {
        // A null user means the line is the user's own, shown with the face_video2_me string.
        return user != null ? user.getShowNickname() : getString(R.string.face_video2_me);
    }

    /**
     * A gift's full-screen effect (its address). Effects are not drawn on this screen; the gift
     * already shows as a line of the chat.
     */
    @Override
    public void showMessageText(@NonNull String text) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(GetMessageEvent event) {
        // Only events that carry a message are passed on, with the peer so the chat presenter can
        // match it to this call.
        if (event.message != null) {
            getExtendPresenter(VideoMsgPresenter.class).onMessageReceived(event, peer);
        }
    }

    /** The gift panel had too few diamonds: recharge over the call. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuickCharge(VideoQuickChargeEvent event) {
        // Each event opens a new recharge dialog over the running call.
        new FaceVideo2QuickChargeDialog().showDialog(getSupportFragmentManager());
    }

    @Override
    protected void onDestroy() {
        // Skipped when onCreate finished without an operator, since nothing was registered or
        // marked then.
        if (operator != null) {
            EventBus.getDefault().unregister(this);
            // The null noMoney argument means no insufficient-balance toast is shown when the
            // screen releases the engine.
            presenter.releaseEngine(null, operator);
            CallManager.getInstance().onActivityDestroyed();
            ProviderFactory.getInstance().getVideoServiceProvider().setCallStatus(false);
        }
        super.onDestroy();
    }
}
