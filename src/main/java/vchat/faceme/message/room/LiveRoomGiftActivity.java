/*
 * Shows up to three gifts for the live room and sends the tapped one through the presenter, or
 * sends the user to recharge when the balance is short. onCreate reads the target and routing
 * values from the intent, hides the gift slots and asks the presenter for the balance and the gift
 * list. The presenter answers through showVipInfo and showGifts, which fill vipInfo, gifts and the
 * slots. Hangup, show end or close, and call-closing events all finish the screen, so the register
 * in onCreate must stay paired with the unregister in onDestroy.
 */
package vchat.faceme.message.room;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.kevin.core.utils.LogUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.base.view.BaseFullTranslucentActivity;
import vchat.common.call.CloseCallActivityEvent;
import vchat.common.entity.GiftBean;
import vchat.common.event.LiveShowEvent;
import vchat.common.event.MatchVideoHangupEvent;
import vchat.common.event.VideoQuickChargeEvent;
import vchat.common.greendao.user.UserBase;
import vchat.common.manager.LocalH5Provider;
import vchat.common.manager.VipManager;
import vchat.common.widget.room.LiveRoomGiftView;
import vchat.faceme.message.R;
import vchat.faceme.message.contract.LiveRoomGiftContract;
import vchat.faceme.message.presenter.LiveRoomGiftsPresenter;

/**
 * 直播间送礼物界面
 */
@Route(path = "/message/nightclubroom/gift")
public class LiveRoomGiftActivity extends BaseFullTranslucentActivity<LiveRoomGiftsPresenter> implements LiveRoomGiftContract.View {
    AppCompatTextView diamondsText;
    AppCompatTextView chargeButton;
    View emptyLayout;
    LiveRoomGiftView giftView1;
    LiveRoomGiftView giftView2;
    LiveRoomGiftView giftView3;

    /**
     * Stays null until showVipInfo receives a non-null info; while null, every gift tap takes the
     * insufficient-balance branch.
     */
    VipManager.VipInfo vipInfo;
    ArrayList<GiftBean> gifts;
    /**
     * Read from gift_type, default 4. A value of 4 opens the in-app recharge page and keeps this
     * screen open; any other value posts VideoQuickChargeEvent and closes it.
     */
    int giftType;
    UserBase giftUser;
    int roomId;
    private int fromType;

    private void onChargeClick(View view) {
        if(giftType==4){
            LocalH5Provider.getInstance().openRecharge(this, "", "?from=37");
       } else {
            VideoQuickChargeEvent videoQuickChargeEvent = new VideoQuickChargeEvent();
            EventBus.getDefault().post(videoQuickChargeEvent);
            finish();
        }
    }

    private void onGift1Click(View view) {
        // Indices mirror showGifts: item_1 shows gifts.get(0), item_2 index 1 and item_3 index 2.
        sendGift(gifts.get(0));
    }

    private void onGift2Click(View view) {
        sendGift(gifts.get(1));
    }

    private void onGift3Click(View view) {
        sendGift(gifts.get(2));
    }

    private void onEmptyClick(View view) {
        finish();
    }

    private void sendGift(GiftBean giftBean) {
        // Example: balance 120 and price 100 sends the gift. Balance 80 with price 100, or no
        // vipInfo yet, falls to the recharge branch and sends nothing. The balance is not lowered
        // here; it changes only when showVipInfo delivers a new info.
        if (vipInfo != null && vipInfo.getBalance() >= giftBean.getGiftPrice()) {
            presenter.sendGift(giftBean, giftType, giftUser, roomId, fromType);
        } else {
            //余额不足
            if(giftType==4){
                LocalH5Provider.getInstance().openRecharge(this, "", "?from=37");
            }else {
                VideoQuickChargeEvent videoQuickChargeEvent = new VideoQuickChargeEvent();
                EventBus.getDefault().post(videoQuickChargeEvent);
                finish();
            }
        }

    }

    @Override
    public void onGiftSent() {

    }

    @Override
    public void showVipInfo(VipManager.VipInfo info) {
        if (info != null) {
            vipInfo = info;
            // A null info leaves the previous vipInfo and text untouched.
            diamondsText.setText(info.getBalance() + "");
        }
    }

    @Override
    protected @Nullable
    LiveRoomGiftsPresenter createPresenter() {
        return new LiveRoomGiftsPresenter();
    }

    @Override
    public void showEmpty() {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messageEvent(MatchVideoHangupEvent event) {
        finish();
    }

    @Override
    public void showGifts(ArrayList<GiftBean> gifts) {
        this.gifts = gifts;
        // Each slot is shown only when the list reaches its index: with two gifts, item_1 and
        // item_2 become visible and item_3 stays INVISIBLE. A null list leaves all three hidden.
        if (gifts != null) {
            if (gifts.size() > 0) {
                giftView1.setVisibility(View.VISIBLE);
                giftView1.setGiftBean(this.gifts.get(0));
            }
            if (gifts.size() > 1) {
                giftView2.setVisibility(View.VISIBLE);
                giftView2.setGiftBean(this.gifts.get(1));
            }
            if (gifts.size() > 2) {
                giftView3.setVisibility(View.VISIBLE);
                giftView3.setGiftBean(this.gifts.get(2));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messageEvent(LiveShowEvent event) {
        // Both the end and close types finish the screen; other LiveShowEvent types are ignored.
        if (event.getType() == LiveShowEvent.getTypeEnd()) {
            finish();
        } else if (event.getType() == LiveShowEvent.getTypeClose()) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messageEvent(CloseCallActivityEvent closeCallActivityEvent) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied right after super.finish, so it replaces the default exit transition on every
        // close path, including the event handlers.
        overridePendingTransition(0, -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liveroomgits);

        EventBus.getDefault().register(this);

        // Defaults when extras are missing: gift type 4, from type 3, room id 0 and a null gift
        // user.
        giftType = getIntent().getIntExtra("gift_type", 4);
        fromType=getIntent().getIntExtra("from_type",3);
        roomId = getIntent().getIntExtra("room_id", 0);
        giftUser = (UserBase) getIntent().getSerializableExtra("gift_user_type");
        diamondsText = (AppCompatTextView) findViewById(R.id.left_diamonds);
        TextView textView = (TextView) findViewById(R.id.empty_hint);
        chargeButton = (AppCompatTextView) findViewById(R.id.tv_charge);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        emptyLayout = (View) findViewById(R.id.empty_layout);
        giftView1 = (LiveRoomGiftView) findViewById(R.id.item_1);
        giftView2 = (LiveRoomGiftView) findViewById(R.id.item_2);
        giftView3 = (LiveRoomGiftView) findViewById(R.id.item_3);

        // Slots start hidden so none shows content before showGifts has a list to put in them.
        giftView1.setVisibility(View.INVISIBLE);
        giftView2.setVisibility(View.INVISIBLE);
        giftView3.setVisibility(View.INVISIBLE);

        chargeButton.setOnClickListener(v -> onChargeClick(v));
        giftView1.setOnClickListener(v -> onGift1Click(v));
        giftView2.setOnClickListener(v -> onGift2Click(v));
        giftView3.setOnClickListener(v -> onGift3Click(v));
        emptyLayout.setOnClickListener(v -> onEmptyClick(v));

        // These are the only loads of balance and gifts; onNewIntent does not repeat them.
        presenter.loadVipInfo();
        presenter.loadGiftTools(giftType);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            // Only the values used by sendGift and the charge branch are replaced. The gift list
            // and balance already loaded stay on screen, even if the gift type differs.
            giftType = intent.getIntExtra("gift_type", 4);
            fromType = intent.getIntExtra("from_type", 3);
            roomId = intent.getIntExtra("room_id", 0);
            giftUser = (UserBase) intent.getSerializableExtra("gift_user_type");
            LogUtil.log("alex_sendgift", "fromType:" + fromType);
        }
    }
}
