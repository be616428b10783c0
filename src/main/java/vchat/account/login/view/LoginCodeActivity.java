/*
 * Handles phone verification: the screen receives a country name, dial code, mobile number and
 * nation, and logs in with the code the user types. Send times are stored per mobile number, so
 * reopening the screen resumes the remaining resend countdown. When code entry completes, input is
 * disabled, a loader shows, and presenter.loginWithCode runs. showMessage handles a failure by
 * clearing and re-enabling input, showLoading restarts the countdown after a resend, and
 * hideLoading closes the mobile screen and this one after login.
 */
package vchat.account.login.view;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SPUtils;
import com.inno.innosdk.pb.InnoMain;
import com.innotech.deercommon.base.BaseActivity;
import com.innotech.deercommon.ui.FaceToolbar;
import com.innotech.deercommon.utils.StatusBarUtil;
import com.kevin.core.app.AppManager;
import com.kevin.core.http.ui.KlLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import vchat.account.R;
import vchat.account.R2;
import vchat.account.login.contract.LoginCodeContract;
import vchat.account.login.presenter.LoginCodePresenter;
import vchat.common.manager.UserManager;
import vchat.common.util.SoftKeyboardStateHelper;
import vchat.common.widget.CommonToast;
import vchat.common.widget.IdentifyingCodeView;

@Route(path = "/account/login_code")
public class LoginCodeActivity extends BaseActivity<LoginCodePresenter> implements LoginCodeContract.View {


    @Autowired(name = "countyName")
    public String mCountyName;

    @Autowired(name = "countyCode")
    public String mCountyCode;

    @Autowired(name = "mobile")
    public String mMobile;

    @Autowired(name = "nation")
    public int nation;

    @BindView(R2.id.toolbar)
    FaceToolbar faceToolbar;
    @BindView(R2.id.tv_resend)
    TextView mTvResend;
    @BindView(R2.id.icv)
    IdentifyingCodeView mIcv;

    @BindView(R2.id.ll_resend)
    LinearLayout mLlResend;

    @BindView(R2.id.sent_mobile)
    TextView sentMobile;


    private CountDownTimer countDownTimer;
    /**
     * Resend wait in milliseconds; initView shortens it by the time since the last send, and
     * onFinish resets it for the next send.
     */
    int countdownMillis = 59500;

    private SmsObserver smsObserver;

    static {
        new Handler() {
        };
        Pattern.compile("\\d{4}(?!\\d)");
    }

    public LoginCodeActivity() {
        Uri.parse("content://sms/inbox");
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_login_code;
    }


    @Override
    protected void initView(Bundle savedInstanceState) {
        // The intent extra overrides the autowired nation and falls back to 0.
        nation = getIntent().getIntExtra("nation", 0);

        faceToolbar.setTitle(getString(R.string.verification_code));
        faceToolbar.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        long lastSendMilis = SPUtils.getInstance().getLong(mMobile);

        // Example: a send 20000 ms ago leaves 59500 − 20000 = 39500 ms. When no send time is
        // stored, the difference is far above 59500 and the full wait is kept.
        if (System.currentTimeMillis() - lastSendMilis < countdownMillis) {
            countdownMillis = (int) (countdownMillis - (System.currentTimeMillis() - lastSendMilis));
        }
        startResendCountdown();

        // Filling every digit triggers submission without a button.
        mIcv.setInputCompleteListener(this::submitVerificationCode);

        scheduleInputEnable();

        sentMobile.setText("+" + mCountyCode + " " + mMobile);


        // While the soft keyboard is open, the resend row's bottom margin equals the keyboard
        // height, keeping it visible above the keyboard.
        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(getWindow().getDecorView());
        softKeyboardStateHelper.addListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onKeyboardShown(int keyboardHeightInPx) {
                if (mLlResend != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLlResend.getLayoutParams();
                    params.bottomMargin = keyboardHeightInPx;
                    mLlResend.setLayoutParams(params);
                }

            }

            @Override
            public void onKeyboardHidden() {
                if (mLlResend != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLlResend.getLayoutParams();
                    params.bottomMargin = 0;
                    mLlResend.setLayoutParams(params);
                }


            }
        });
    }

    /**
     * Input stays disabled while the request is pending, so it cannot be submitted twice;
     * showMessage re-enables it on failure.
     */
    private void submitVerificationCode() {
        //调用后台登录接口
        mIcv.setInputEnabled(false);
        toggleLoading(true);
        presenter.loginWithCode(nation, mCountyCode, mCountyName, mMobile, mIcv.getTextContent());
    }

    private void enableCodeInput() {
        if (mIcv != null) {
            mIcv.setInputEnabled(true);
        }
    }

    private void toggleLoading(boolean needShow) {
        if (needShow) {
            KlLoader.show(this, getString(R.string.common_validation));
        } else {
            KlLoader.dismiss();
        }
    }

    /**
     * Input is re-enabled after 300 ms, not at once.
     */
    private void scheduleInputEnable() {
        mIcv.postDelayed(() -> enableCodeInput(), 300);
    }

    /**
     * Ticks every second and shows millisUntilFinished / 1000 + 1, so a first tick near 59500 ms
     * shows 60. The resend views stay disabled until onFinish, which re-enables them. Both
     * callbacks stop once the activity is finishing.
     */
    private void startResendCountdown() {
        countDownTimer = new CountDownTimer(countdownMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isFinishing()) return;
                mTvResend.setText(String.format(getString(R.string.common_resend_count_time), millisUntilFinished / 1000 + 1));
                mLlResend.setEnabled(false);
                mTvResend.setEnabled(false);
            }

            @Override
            public void onFinish() {
                if (isFinishing()) return;
                countdownMillis = 59500;
                mTvResend.setText(getString(R.string.common_resend));
                mLlResend.setEnabled(true);
                mTvResend.setEnabled(true);
            }
        };
        countDownTimer.start();
    }


    /**
     * Resend is possible only after the countdown ends, since the row is disabled while it runs.
     */
    @OnClick({R2.id.ll_resend})
    public void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.ll_resend) {
            presenter.sendSmsCode(mCountyCode, mMobile);
        }
    }

    @Nullable
    @Override
    protected LoginCodePresenter createPresenter() {
        return new LoginCodePresenter();
    }

    /**
     * Failure path: hides the loader, shows the message, clears the entered code and schedules
     * input to be enabled again.
     */
    @Override
    public void showMessage(String message) {
        if (isFinishing()) return;
        toggleLoading(false);

        Log.v("devlog", "detail: " + message);

        CommonToast.show(message);
        mIcv.clearContent();

        scheduleInputEnable();
    }

    /**
     * Called after a code is sent: restarts the countdown and records the send time under the
     * mobile number for initView to read later.
     */
    @Override
    public void showLoading() {
        CommonToast.showRes(R.string.common_login_verification_sended);
        startResendCountdown();

        SPUtils.getInstance().put(mMobile, System.currentTimeMillis());
    }

    @Override
    protected int getStatusBarColor() {
        StatusBarUtil.setTranslucentStatus(this);
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(android.R.id.content));

        return R.color.common_transparent;
    }

    /**
     * Success path: passes the member id to InnoMain, hides the loader and finishes
     * LoginMobileActivity when AppManager holds one. The exception when none is held is ignored.
     */
    @Override
    public void hideLoading() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "saveUserInfo");
        params.put("member_id", String.valueOf(UserManager.getInstance().getUser().userId));
        InnoMain.changeValueMap(params);

        toggleLoading(false);

        try {
            AppManager.getInstance().getActivity(LoginMobileActivity.class).finish();
        } catch (Exception e) {

        }

        mIcv.setInputEnabled(false);
        finish();
    }

    class SmsObserver extends ContentObserver {
        protected SmsObserver() {
            super(null);
        }
    }

    /**
     * Stops the countdown so its callbacks no longer touch views; failures while unregistering are
     * ignored.
     */
    @Override
    protected void onDestroy() {
        countDownTimer.cancel();

        try {
            getContentResolver().unregisterContentObserver(smsObserver);
            getWindow().getDecorView().getHandler().removeCallbacksAndMessages(null);
        } catch (Exception e) {

        }

        super.onDestroy();
    }
}
