/*
 * Gift panel for a room: the user picks a recipient from a horizontal user list and a gift from
 * the embedded RoomGiftFragment, and sendGift turns that pair into a ComboGift for the presenter.
 * The room, its users and the default recipient arrive in the intent. The current choice is kept
 * both in selectedPos and in the RoomGiftUserManager singleton. The first-recharge banner reads a
 * flag saved in SPUtils, which setGiftEnabled rewrites and also passes to the fragment.
 * VipChangeEvent asks for that status again, and ShowGiftPackEvent closes the panel.
 */
package vchat.faceme.message.room;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.SPUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.kevin.core.utils.DensityUtil;
import com.kevin.core.utils.LogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.base.view.BaseFullTranslucentActivity;
import vchat.common.entity.ComboGift;
import vchat.common.entity.GiftBean;
import vchat.common.entity.GiftsUserBean;
import vchat.common.entity.RoomGiftsInfo;
import vchat.common.entity.RoomUser;
import vchat.common.event.ShowGiftPackEvent;
import vchat.common.manager.LocalH5Provider;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipChangeEvent;
import vchat.common.voice.manager.RoomManager;
import vchat.common.widget.CommonToast;
import vchat.faceme.message.R;
import vchat.faceme.message.contract.RoomGiftContract;
import vchat.faceme.message.presenter.RoomGiftsPresenter;
import vchat.faceme.message.room.adapter.RoomGiftUserAdapter;
import vchat.faceme.message.utily.RoomGiftUserManager;
import vchat.faceme.message.view.adapter.UserItemDecoration;
import vchat.faceme.message.view.fragment.RoomGiftFragment;
import vchat.faceme.message.view.iv.IRoomSendGift;

/**
 * 房间内的礼物面板
 */
@Route(path = "/message/room/gift")
public class RoomGiftActivity extends BaseFullTranslucentActivity<RoomGiftsPresenter> implements RoomGiftContract.View, IRoomSendGift {

    RecyclerView recyclerView;
    AppCompatImageView closeButton;
    View emptyLayout;
    AppCompatTextView firstRechargeText;
    /**
     * Index into giftsInfo.getUsers(). It starts from default_pos (default 0) and changes only
     * when a user is tapped.
     */
    int selectedPos = 0;
    /**
     * Must be present in the intent, because initUserList and sendGift read its users and room id
     * directly.
     */
    RoomGiftsInfo giftsInfo;
    Fragment giftFragment;
    RoomGiftUserAdapter userAdapter;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void VipChangeEvent(VipChangeEvent event) {
        LogUtil.log("robin_", "vipChangeEvent");
        // Only a status reload is requested here; the banner itself changes when setGiftEnabled is
        // called.
        presenter.loadFirstPayStatus();
    }

    @Override
    protected @Nullable
    RoomGiftsPresenter createPresenter() {
        return new RoomGiftsPresenter();
    }

    @Override
    public void showEmpty() {
        finish();
    }

    @Override
    public void setGiftEnabled(boolean enabled) {
        // Saved under is_first_pay so that updateFirstRechargeVisibility can show the last known
        // state at the next onCreate, before any new status arrives.
        SPUtils.getInstance().put("is_first_pay", enabled);
        firstRechargeText.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (giftFragment != null && giftFragment instanceof RoomGiftFragment) {
            ((RoomGiftFragment) giftFragment).setFirstPayVisible(enabled);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showGiftPackEvent(ShowGiftPackEvent event) {
        finish();
    }


    private void updateFirstRechargeVisibility() {
        // A missing flag reads as false, so the banner stays hidden until setGiftEnabled(true) has
        // stored the flag.
        boolean firstRecharge = SPUtils.getInstance().getBoolean("is_first_pay", false);
        if (firstRecharge) {
            firstRechargeText.setVisibility(View.VISIBLE);
        } else {
            firstRechargeText.setVisibility(View.GONE);
        }
    }

    private void initUserList() {
        // The singleton gets the starting position before the adapter is built, keeping it in step
        // with selectedPos.
        RoomGiftUserManager.getInstance().setSelectedPosition(selectedPos);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        userAdapter = new RoomGiftUserAdapter(giftsInfo.getUsers());
        // 6dp of spacing between users, converted to pixels for this screen's density.
        recyclerView.addItemDecoration(new UserItemDecoration(DensityUtil.dp2px(this, 6.0F)));
        recyclerView.setAdapter(userAdapter);
        userAdapter.setOnItemClickListener(this::onUserSelected);
    }

    private void onUserSelected(BaseQuickAdapter adapter, View view, int position) {
        selectedPos = position;
        RoomGiftUserManager.getInstance().setSelectedPosition(position);
        // A full refresh rebinds every item, covering both the item left and the item chosen.
        userAdapter.notifyDataSetChanged();
    }

    private void onRechargeClick(View view) {
        LocalH5Provider.getInstance().openRecharge(this, "", "?from=15");
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roomgits);

        selectedPos = getIntent().getIntExtra("default_pos", 0);
        // Intent values must be read before initUserList, which builds the adapter from giftsInfo
        // and applies selectedPos.
        giftsInfo = getIntent().getParcelableExtra("room_gifts_info");

        emptyLayout = findViewById(R.id.empty_layout);
        closeButton = (AppCompatImageView) findViewById(R.id.close);
        RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.topview);
        firstRechargeText = (AppCompatTextView) findViewById(R.id.tv_first_recharge);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Guarded because EventBus throws if a subscriber that is already registered registers
        // again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initUserList();

        giftFragment = new RoomGiftFragment();

        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //加载礼物面板
        if (giftFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, giftFragment);
            fragmentTransaction.commit();
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        firstRechargeText.setOnClickListener(v -> onRechargeClick(v));
        // Sets the banner from the saved flag right away, before any fresh status reaches
        // setGiftEnabled.
        updateFirstRechargeVisibility();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void sendGift(int count, GiftBean giftBean) {
        // The selected position indexes getUsers(), the list the adapter was built from.
        GiftsUserBean user = (GiftsUserBean) giftsInfo.getUsers().get(selectedPos);
        if (user != null) {
            // Sending to oneself is refused with a toast; only user ids are compared.
            if (user.getUserId() == UserManager.getInstance().getUser().userId) {
                CommonToast.show(getString(R.string.donot_send_to_youself));
            } else {
                ComboGift comboGift = new ComboGift();
                // The count is fixed at 1, whatever count argument is passed.
                comboGift.setCount(1);
                comboGift.setGiftBean(ComboGift.getFromGiftBean(giftBean));
                // The room id comes from the intent data and the seat id from the chosen user, so
                // the recipient is addressed by seat as well as by id.
                comboGift.setRoomId(giftsInfo.getRoomId());
                comboGift.setSeatId(user.getSeatId());

                // RoomManager builds the sender from the current user. The recipient is built here
                // with only an id and a nickname, taken from the list entry's text.
                comboGift.setFromUser(RoomManager.getInstance().buildSelfRoomUser());

                RoomUser toUser = new RoomUser();
                toUser.setUserId(user.getUserId());
                toUser.setNickname(user.getText());
                comboGift.setToUser(toUser);
                presenter.sendGift(comboGift);
            }
        }
    }
}
