/*
 * Builds the current user's own profile page, showing identity, age, star sign, profile
 * completion, VIP state and diamond balance, plus entries to other screens. initView fills the
 * views from the cached user in UserManager, asks MinePresenter for VIP info and balance,
 * registers on EventBus and then requests a fresh user load. The presenter answers through
 * showVipInfo, showBalance and showNickname. UserInfoChangeEvent, VipChangeEvent and
 * VisitorChangeEvent each rerun the matching refresh on the main thread. The enoughDiamonds flag,
 * set from the VIP balance, decides whether the low-diamond tip blinks when the page becomes
 * visible, and SPUtils keys keep the photo red-dot flag and unread counts between sessions.
 */
package vchat.account.login.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.kevin.core.utils.DateUtil;
import com.kevin.core.utils.DensityUtil;
import com.kevin.core.utils.StatusBarUtil;

import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.account.R;
import vchat.account.R2;
import vchat.account.login.contract.MineContract;
import vchat.account.login.presenter.MinePresenter;
import vchat.account.login.view.debug.DebugPannelActivity;
import vchat.common.analytics.Analytics;
import vchat.common.entity.response.ConfigInfo;
import vchat.common.entity.response.UserInfo;
import vchat.common.event.MeCountChangeEvent;
import vchat.common.event.UserInfoChangeEvent;
import vchat.common.event.VisitorChangeEvent;
import vchat.common.helper.ConstellationHelper;
import vchat.common.log.monitor.MonitorLogActivity;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.LocalH5Provider;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipChangeEvent;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundFragment;

public class MineFragment extends ForegroundFragment<MinePresenter> implements MineContract.View {

    @BindView(R2.id.avatar)  vchat.common.widget.UserAvatarView avatar;
    @BindView(R2.id.name)  vchat.common.widget.UserNameView name;
    @BindView(R2.id.my_level) ItemMine my_level;
    @BindView(R2.id.user_complete_percent)  androidx.appcompat.widget.AppCompatTextView completePercent;
    @BindView(R2.id.recommend_line)  View recommendLine;
    @BindView(R2.id.ID)  TextView ID;
    @BindView(R2.id.age)  TextView age;
    @BindView(R2.id.constellation)  TextView constellation;
    @BindView(R2.id.signature)  TextView signature;
    @BindView(R2.id.recommend)   ItemMine recommend;

    @BindView(R2.id.itemVip)  ItemVip itemVip;
    @BindView(R2.id.visitor)  ItemMine itemVisitor;

    @BindView(R2.id.task_center)  ItemMine taskCenter;
    @BindView(R2.id.anchor_center)  ItemMine anchorCenter;
    @BindView(R2.id.host_center)  ItemMine host_center;
    @BindView(R2.id.view_anchor_center)  View viewAnchorCenter;
    @BindView(R2.id.view_host_center)  View view_host_center;
    @BindView(R2.id.set_my_cost)  ItemMine setMyCost;
    @BindView(R2.id.view_set_my_cost)  View viewSetMyCost;
    @BindView(R2.id.remaining_diamond)  androidx.appcompat.widget.AppCompatTextView remainingDiamonds;
    @BindView(R2.id.btn_not_enough_diamond_tips)  androidx.appcompat.widget.AppCompatTextView not_enough_tips;
    @BindView(R2.id.icon_upload_photo)  ImageView iv_photo;
    @BindView(R2.id.tv_not_upload_photo_tips)  View view_red_dot;
    @BindView(R2.id.flag)  com.kevin.core.imageloader.FaceImageView flag;
    /**
     * Starts true so the low-diamond tip does not blink before showVipInfo has reported a balance;
     * showVipInfo sets it false when the balance is 5 or less.
     */
    private boolean enoughDiamonds = true;
    /**
     * Holds the running blink so a new blink can cancel the old one instead of two animators
     * fighting over the same alpha.
     */
    private AnimatorSet tipAnimator = null;

    /**
     * Reads the cached user rather than fetching it, so it can run from initView and again from
     * each UserInfoChangeEvent after refreshUserInfoAsync completes.
     */
    private void refreshUserInfo() {
        UserInfo userInfo = UserManager.getInstance().getUser();
        // The isAdded check matters because the EventBus handler can fire while the fragment is
        // detached, when getContext and getString would fail.
        if(userInfo != null && isAdded()) {
            if (!TextUtils.isEmpty(userInfo.getThumbnailAvatar())) {
                avatar.loadAvatar(userInfo.getThumbnailAvatar());
            }
            // Only the account whose userId equals 20023 gets this click listener, which opens
            // DebugPannelActivity; no other account gets one here.
            if(userInfo.userId == 20023){
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), DebugPannelActivity.class);
                        startActivity(intent);
                    }
                });
            }

            // The long-click listener is reattached on every refresh, replacing the previous one
            // on the avatar.
            initAvatarLongClick();

            // Empty fields leave the previous text in place instead of clearing it.
            if (!TextUtils.isEmpty(userInfo.nickId)) {
                ID.setText("ID:" + userInfo.nickId);
            }

            if (!TextUtils.isEmpty(userInfo.profile)) {
                signature.setVisibility(View.VISIBLE);
                signature.setText(userInfo.profile);
            } else {
                signature.setVisibility(View.GONE);
            }

            name.setText(userInfo.getNickname());
            my_level.getMyLeveView().setMeLevel(userInfo.level);
            if (!TextUtils.isEmpty(userInfo.birthday)) {
                // Age is the absolute day span between the birthday and now divided by 365, so
                // 7300 days shows "20". Math.abs keeps a birthday in the future from giving a
                // negative age.
                Date date = DateUtil.parseDate(userInfo.birthday, DateUtil.DATE_FORMAT);

                long ageI = Math.abs(TimeUtils.getTimeSpanByNow(date, TimeConstants.DAY));
                age.setText(ageI / 365 + "");

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // The same parsed date feeds the star-sign helper, which returns a drawable
                // resource used as the badge background.
                int res = ConstellationHelper.getConstellationIcon(calendar);
                constellation.setBackgroundResource(res);
            }
            int genderType = userInfo.sex;
            // sex 1 gets the male icon and hides the recommend entry; 2 gets the female icon and
            // shows it; any other value clears the icon and hides it.
            if (genderType == 1) {
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_male_gray);
                if (drawable != null) {
                    // setCompoundDrawables draws nothing unless bounds are set, so the icon is
                    // sized to 10 dp square first.
                    drawable.setBounds(0, 0, SizeUtils.dp2px(10), SizeUtils.dp2px(10));
                }
                age.setCompoundDrawables(drawable, null, null, null);
                recommend.setVisibility(View.GONE);
                recommendLine.setVisibility(View.GONE);
            } else if (genderType == 2) {
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_female_gray);
                if (drawable != null) {
                    drawable.setBounds(0, 0, SizeUtils.dp2px(10), SizeUtils.dp2px(10));
                }
                age.setCompoundDrawables(drawable, null, null, null);
                recommend.setVisibility(View.VISIBLE);
                recommendLine.setVisibility(View.VISIBLE);
            } else {
                age.setCompoundDrawables(null, null, null, null);
                recommend.setVisibility(View.GONE);
                recommendLine.setVisibility(View.GONE);
            }

            // The nation code goes to the presenter, which resolves it asynchronously.
            presenter.loadCountryName(userInfo.nation);
            completePercent.setText(userInfo.complete_percent+"%");
            // Completion tiers: 30 or less uses the red photo icon, 31 to 60 the yellow one, above
            // 60 the gray one, each with a matching text colour.
            if(userInfo.complete_percent <= 30){
                iv_photo.setImageResource(R.mipmap.ic_upload_photo_red);
                completePercent.setTextColor(0xFFFD4109);
            } else if(userInfo.complete_percent > 30 && userInfo.complete_percent <= 60){
                iv_photo.setImageResource(R.mipmap.ic_upload_photo_yellow);
                completePercent.setTextColor(0xFFCA8A00);
            } else {
                iv_photo.setImageResource(R.mipmap.ic_upload_photo_gray);
                completePercent.setTextColor(0xFF999999);
            }

        }
    }

    /**
     * Checks the current user's ryId against logMonitor.receive_targetId from the remote config
     * and opens MonitorLogActivity only on a match.
     */
    private void initAvatarLongClick() {
        avatar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Any exception, such as a missing user or config, is swallowed, so the long press
                // simply does nothing.
                try {
                    String ry_id = UserManager.getInstance().getUser().ryId;
                    ConfigInfo.LogMonitorConfig monitorLogConfig = ConfigManager.getInstance().getConfig().logMonitor;
                    if (null != monitorLogConfig && !TextUtils.isEmpty(monitorLogConfig.receive_targetId)
                            && ry_id.equals(monitorLogConfig.receive_targetId)) {
                        Intent intent = new Intent(getActivity(), MonitorLogActivity.class);
                        startActivity(intent);
                    }
                } catch (Exception ignore) {
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    /**
     * Refreshes the visitor dot by asking the presenter for the balance, which comes back through
     * showBalance.
     */
    private void refreshVisitorEntry() {
        presenter.loadBalance();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    protected void initView(View rootView) {
        // Top padding clears the status bar and 56 dp of bottom padding is reserved at the foot of
        // the page.
        rootView.setPadding(0, StatusBarUtil.getStatusBarHeight(getContext()), 0, DensityUtil.dip2px(getContext(), 56));

        refreshUserInfo();
        refreshVipInfo();

        // The isRegistered guard keeps a second initView call from registering twice, which
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        refreshVisitorEntry();

        // These checks only ever make entries visible; nothing in this class hides them again.
        if (!TextUtils.isEmpty(ConfigManager.getInstance().getConfig().h5.set_cost)) {
            setMyCost.setVisibility(View.VISIBLE);
            viewSetMyCost.setVisibility(View.VISIBLE);
        }

        // Anchor center needs both a signing user and a configured mcn_center page.
        if(UserManager.getInstance().getUser().isSigingUser()){
            if( !TextUtils.isEmpty(ConfigManager.getInstance().getConfig().h5.mcn_center)) {
                anchorCenter.setVisibility(View.VISIBLE);
                viewAnchorCenter.setVisibility(View.VISIBLE);
            }
        }

        if(UserManager.getInstance().getUser().isMcnUser()){
            if( !TextUtils.isEmpty(ConfigManager.getInstance().getConfig().h5.host_center)) {
                host_center.setVisibility(View.VISIBLE);
                view_host_center.setVisibility(View.VISIBLE);
            }
        }

        // The red dot shows until the user opens the profile editor, which stores false under the
        // same key.
        if(SPUtils.getInstance().getBoolean("first_show_not_upload_photo", true)){
            view_red_dot.setVisibility(View.VISIBLE);
        }

        // The async refresh leads back into refreshUserInfo through UserInfoChangeEvent once new
        // data arrives.
        UserManager.getInstance().refreshUserInfoAsync();
    }

    @Override
    public void showNickname(String nickname) {
        // The string passed in is handed straight to the flag image view's loader.
        flag.loadImage(nickname);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void close(UserInfoChangeEvent event) {
        refreshUserInfo();
    }

    @Override
    public void showBalance(long coin) {

        // The reported value is saved under the visitors unread key, and MeCountChangeEvent is
        // posted so other listeners can reread the counts.
        SPUtils.getInstance().put("visitors_unread_count", coin);
        EventBus.getDefault().post(new MeCountChangeEvent());
        // Any positive value shows the visitor dot; zero or negative hides it.
        if (coin > 0) {
            itemVisitor.setDotVisible(View.VISIBLE);
        } else {
            itemVisitor.setDotVisible(View.GONE);
        }
    }

    @Override
    public void showVipInfo(VipManager.VipInfo vipInfo) {
        // One remaining day uses the singular string, e.g. 1 gives "1" plus vip_day, and 7 gives
        // "7" plus vip_days.
        if (vipInfo != null && vipInfo.getVipDays() > 0) {
            if (vipInfo.getVipDays() == 1) {
                itemVip.setTitle(vipInfo.getVipDays() + getString(R.string.vip_day));
            } else {
                itemVip.setTitle(vipInfo.getVipDays() + getString(R.string.vip_days));
            }
            itemVip.setActionTitle(getString(R.string.renew));
            avatar.setVip(true);
            name.showVipStyle();
        } else {
            itemVip.setTitle(getString(R.string.become_vip));
            itemVip.setActionTitle(getString(R.string.subscribe));
            avatar.setVip(false);
        }

        if (vipInfo != null && vipInfo.getBalance() > 0) {
            remainingDiamonds.setText(String.valueOf(vipInfo.getBalance()));
            // The threshold is strict: a balance of 5 counts as not enough, 6 as enough.
            if (vipInfo.getBalance() > 5) {
                enoughDiamonds = true;
            } else {
                enoughDiamonds = false;
            }
        } else {
            // A missing VipInfo or zero balance shows 0 and marks diamonds as not enough.
            remainingDiamonds.setText(String.valueOf("0"));
            enoughDiamonds = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here balances the registration in initView so the bus stops calling a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onResume(){
        super.onResume();

        // Reads the task unread count saved elsewhere on each resume and posts MeCountChangeEvent
        // only when it is positive.
        if(SPUtils.getInstance().getInt("task_unread_count",0) > 0){
            EventBus.getDefault().post(new MeCountChangeEvent());
            taskCenter.setDotVisible(View.VISIBLE);
        }else {
            taskCenter.setDotVisible(View.GONE);
        }
    }

    @OnClick({R2.id.user_profile, R2.id.task_center, R2.id.recommend, R2.id.wallet, R2.id.visitor, R2.id.setting,
            R2.id.set_my_cost, R2.id.anchor_center, R2.id.remaining_diamond, R2.id.my_level ,R2.id. host_center})
    public void onViewClicked(View view) {
        // Ids are compared against R rather than the R2 constants in the annotation.
        int id = view.getId();
        if (id == R.id.user_profile) {
            // Clearing the flag here keeps the photo red dot hidden on later page loads, not just
            // now.
            SPUtils.getInstance().put("first_show_not_upload_photo", false);
            view_red_dot.setVisibility(View.GONE);
            ARouter.getInstance().build("/contacts/detail_edit").navigation(view.getContext());
            Analytics.getInstance().trackClick("41");
        } else if (id == R.id.task_center) {
            LocalH5Provider.getInstance().openTaskCenter(getContext(), "", "1");
        } else if (id == R.id.recommend) {
            Analytics.getInstance().trackClick("43");
            LocalH5Provider.getInstance().openRecommend(getActivity(), getString(R.string.text_be_recommended));
        } else if (id == R.id.wallet) {
            Analytics.getInstance().trackClick("44");
            LocalH5Provider.getInstance().openWallet(getActivity(), getString(R.string.my_wallet), "?from=3");
        } else if (id == R.id.visitor) {
            Analytics.getInstance().trackClick("45");
            Intent intent = new Intent(getActivity(), VisitorsActivity.class);
            startActivity(intent);
        } else if (id == R.id.setting) {
            Analytics.getInstance().trackClick("47");
            Intent intent = new Intent(getActivity(), SettingActivity.class);
            startActivity(intent);
        } else if (id == R.id.set_my_cost) {
            Analytics.getInstance().trackClick("49");
            LocalH5Provider.getInstance().openSetCost(getActivity(), getString(R.string.set_my_cost));
        } else if (id == R.id.anchor_center) {
            Analytics.getInstance().trackClick("48");
            LocalH5Provider.getInstance().openAnchorCenter(getActivity(), getString(R.string.anchor_center));
        } else if (id == R.id.remaining_diamond) {
            // These last three branches pass the fragment's context field where the others use
            // getActivity or getContext.
            LocalH5Provider.getInstance().openRecharge(context, "Diamonds", "?from=33");
        } else if(id ==  R.id.my_level){
            LocalH5Provider.getInstance().openMyLevel(context, getString(R.string.my_level), "?from=114");
        } else if (id == R.id.host_center) {
            LocalH5Provider.getInstance().openHostCenter(context, getString(R.string.host_center));
        }
    }

    @Override
    protected MinePresenter createPresenter() {
        return new MinePresenter();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Can be called before views are bound, hence the null check. The tip blinks each time the
        // page becomes visible while diamonds are not enough.
        if (isVisibleToUser && !enoughDiamonds && not_enough_tips != null) {
            startBlinkAnimation(not_enough_tips);
        }
    }

    private void startBlinkAnimation(View view) {
        // The sequence stays hidden for 500 ms, fades in over 300 ms, holds for 1700 ms and fades
        // out over 300 ms, 2800 ms in all, ending invisible.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(ObjectAnimator.ofFloat(view, "alpha", 0.f, 0.f).setDuration(500),
                ObjectAnimator.ofFloat(view, "alpha", 0.f, 1.f).setDuration(300),
                ObjectAnimator.ofFloat(view, "alpha", 1.f, 1.f).setDuration(1700),
                ObjectAnimator.ofFloat(view, "alpha", 1.f, 0.f).setDuration(300)
        );
        // Cancelling the previous set first stops an earlier blink from overwriting the new one's
        // alpha values.
        if (tipAnimator != null) {
            tipAnimator.cancel();
        }
        tipAnimator = animatorSet;
        animatorSet.start();
    }

    /**
     * The presenter loads VIP info asynchronously and delivers it through showVipInfo.
     */
    private void refreshVipInfo() {
        presenter.loadVipInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void vipChange(VipChangeEvent event) {
        refreshVipInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void visitorChange(VisitorChangeEvent visitorsChangeEvent) {
        refreshVisitorEntry();
    }

}
