/*
 * Shows a gift picker over a tappable empty area that closes the screen. It takes the chat partner
 * from the "user_base" intent extra, hands it to a GiftFragment and asks the presenter for that
 * user's charge info. The presenter returns the charge info through showChargeInfo, which stores
 * it and rebroadcasts it on EventBus. sendGift needs both the user and the charge info: if the
 * user can afford the gift, it routes to the private conversation with the gift to auto-send; if
 * not, it opens the ad dialog. Reward and VIP events request the charge info again, and the
 * EventBus registration lasts from onCreate to onDestroy.
 */
package vchat.faceme.message.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.BuildTypeUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.ad.AdDialogActivity;
import vchat.common.constant.Values;
import vchat.common.entity.ChargeInfo;
import vchat.common.entity.GiftBean;
import vchat.common.event.GetRewardEvent;
import vchat.common.event.UpdateChargeInfoEvent;
import vchat.common.greendao.user.UserBase;
import vchat.common.manager.MessageDiamondManager;
import vchat.common.manager.VipChangeEvent;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.widget.CommonToast;
import vchat.faceme.message.R;
import vchat.faceme.message.contract.GiftContract;
import vchat.faceme.message.presenter.GiftsPresenter;
import vchat.faceme.message.view.fragment.GiftFragment;
import vchat.faceme.message.view.iv.ISendGift;

@Route(path = "/message/gift")
public class GiftActivity extends ForegroundActivity<GiftsPresenter> implements GiftContract.View, ISendGift {
    @Override
    protected @Nullable
    GiftsPresenter createPresenter() {
        return new GiftsPresenter();
    }

    View emptyLayout;
    Fragment giftFragment;


    @Override
    public void sendGift(String targetId, GiftBean giftBean, long fk) {
        // Returns only when both are null; if just one of them is set, the checks below still run.
        if (userBase == null && chargeInfo == null)
            return;

        // Acts only when the target is the user passed to this screen; any other targetId leaves
        // the screen open and does nothing.
        if (!TextUtils.isEmpty(targetId) && userBase.getRyId().equals(targetId)) {
            // The gift goes ahead only once its image has a cached file; until then the tap is
            // ignored.
            if (FaceImageView.getCacheFile(giftBean.getGiftUrl()) == null) {
                return;
            }
            // If the user can afford the gift, the caller gets RESULT_OK and this screen closes.
            // The conversation screen then opens with need_auto_send_gift and the gift, so the
            // gift is sent from there. If not, the ad dialog opens instead.
            if (MessageDiamondManager.hasEnoughDiamonds(this, giftBean.getGiftPrice(), chargeInfo)) {
                setResult(Activity.RESULT_OK, new Intent());
                finish();

                Postcard postcard = ARouter.getInstance().build("/message/conversation/detail");
                postcard.withString("targetId", userBase.getRyId());
                postcard.withInt("type", Values.CONVERSATION_PRIVATE);
                postcard.withBoolean("need_auto_send_gift", true);
                postcard.withParcelable("key_gift", giftBean);
                postcard.navigation();
            } else {
                AdDialogActivity.launch(this);
                finish();
            }
        }
    }

    UserBase userBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only on API 26. The platform rejects a fixed screen orientation on a translucent or
        // floating activity, so it is cleared here, before super.onCreate applies it.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O) {
            if (isTranslucentOrFloating()) {
                clearFixedOrientation();
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gits);
        emptyLayout = findViewById(R.id.empty_layout);
        // May be null; the fragment gets the same reference.
        userBase = (UserBase) getIntent().getSerializableExtra("user_base");
        giftFragment = new GiftFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("user_base", userBase);
        giftFragment.setArguments(bundle);

        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (giftFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, giftFragment);
            transaction.commit();
        }
        // Without a user, no charge info is requested, so chargeInfo stays null.
        if (userBase != null) {
            presenter.loadChargeInfo(userBase.getUserId());
        }
        // Non-release builds show a toast when the caller passed no user.
        if (!BuildTypeUtil.isRelease() && userBase == null) {
            CommonToast.show("没有传用户信息userbase进来");
        }
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every close, including those from sendGift and the empty-area tap, so each
        // one uses this transition.
        overridePendingTransition(0, -1);
    }

    /**
     * 是否是透明主题或悬浮窗口activity
     */
    private boolean isTranslucentOrFloating() {
        boolean isTranslucentOrFloating = false;
        // Reads the internal Window styleable array and calls ActivityInfo.isTranslucentOrFloating
        // through reflection. Any failure is printed and yields false, which leaves the
        // orientation untouched.
        try {
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable")
                    .getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating",
                    TypedArray.class);
            m.setAccessible(true);
            isTranslucentOrFloating = (boolean) m.invoke(null, ta);
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    /**
     * 清除透明主题或悬浮窗口activity的固定屏幕方向
     */
    private boolean clearFixedOrientation() {
        try {
            // Writes SCREEN_ORIENTATION_UNSPECIFIED into the activity's private mActivityInfo.
            // Returns true on success and false on any reflection error; onCreate ignores the
            // result.
            Field activityInfoField = Activity.class.getDeclaredField("mActivityInfo");
            activityInfoField.setAccessible(true);
            ActivityInfo activityInfo = (ActivityInfo) activityInfoField.get(this);
            activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            activityInfoField.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRewardEvent(GetRewardEvent event) {
        // Reloads the charge info after a reward, so sendGift checks the diamonds against the new
        // balance.
        if (userBase != null) {
            presenter.loadChargeInfo(userBase.getUserId());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void VipChange(VipChangeEvent event) {
        if (userBase != null) {
            presenter.loadChargeInfo(userBase.getUserId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void showChargeInfo(ChargeInfo chargeInfo) {
        // Kept for sendGift's diamond check, then posted with the user's RongYun id as the target,
        // so other subscribers can update.
        this.chargeInfo = chargeInfo;
        UpdateChargeInfoEvent event = new UpdateChargeInfoEvent();
        event.setTargetId(userBase.getRyId());
        event.setChargeInfo(chargeInfo);
        EventBus.getDefault().post(event);
    }

    /**
     * Null until the first showChargeInfo callback.
     */
    ChargeInfo chargeInfo;
}
