/*
 * Runs the phone-number login screen: it picks a dialing code, fills the number from the SIM when
 * phone permission is granted, and then either logs in directly or sends an SMS code. The
 * presenter does the network work and reports back through the view callbacks, which dismiss the
 * loader and then navigate or finish. Shared fields (nationId, countryName, simPhoneNumber) are
 * written by the country loader, the permission path and the country picker result, and read when
 * the next button is pressed. A per-number timestamp in SPUtils decides whether a new code is
 * requested or the code page is opened directly.
 */
package vchat.account.login.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.SPUtils;
import com.inno.innosdk.pb.InnoMain;
import com.innotech.deercommon.base.BaseActivity;
import com.innotech.deercommon.ui.FaceToolbar;
import com.innotech.deercommon.utils.StatusBarUtil;
import com.jakewharton.rxbinding3.view.RxView;
import com.kevin.core.app.AppManager;
import com.kevin.core.http.ui.KlLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

import vchat.account.R;
import vchat.account.R2;
import vchat.account.login.contract.LoginMobileContract;
import vchat.account.login.presenter.LoginMobilePresenter;
import vchat.common.entity.response.ConfigInfo;
import vchat.common.helper.PermissionHelper;
import vchat.common.manager.CountryManager;
import vchat.common.manager.UserManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.util.SoftKeyboardStateHelper;
import vchat.common.util.StringUtil;
import vchat.common.widget.CommonToast;

@Route(path = "/account/login_mobile")
public class LoginMobileActivity extends BaseActivity<LoginMobilePresenter> implements
        LoginMobileContract.View {

    @BindView(R2.id.tv_district)
    TextView mTvDistrict;//国家区号
    @BindView(R2.id.clean)
    ImageView clean;
    @BindView(R2.id.et_mobile)
    EditText mEtMobile;
    @BindView(R2.id.tv_next)
    TextView mTvNext;
    @BindView(R2.id.toolbar)
    FaceToolbar faceToolbar;
    @BindView(R2.id.tv_next_layout)
    View mBottomView;
    /**
     * Country id sent to the presenter; 0 means no country has been resolved yet, which drives the
     * fallbacks in loadCountries.
     */
    private int nationId;
    private String countryCode;//拼接的国家号码

    private String countryName;

    private List<ConfigInfo.Country> countries;

    private String phoneRegex = "";


    private boolean phoneEdited = false;
    /**
     * SIM number with any recognised country prefix removed; when the field text equals it
     * exactly, the next button logs in without an SMS code.
     */
    private String simPhoneNumber = "";

    /**
     * Fallback prefixes tried in this order after the country list, so "+15551234567" ends up as
     * "5551234567".
     */
    private String[] dialCodes = new String[]{"+91", "+86", "+1"};//印度，中国，美国

    private SoftKeyboardStateHelper keyboardStateHelper;

    /**
     * The listener is created only once; it moves the bottom button bar above the soft keyboard by
     * setting its bottom margin to the reported height, and resets it to 0 on hide. The cast needs
     * mBottomView's parent to be a LinearLayout.
     */
    private void setupKeyboardListener() {
        if (keyboardStateHelper == null) {
            keyboardStateHelper = new SoftKeyboardStateHelper(getWindow().getDecorView());
            keyboardStateHelper.addListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
                @Override
                public void onKeyboardHidden() {
                    // Callbacks can arrive while the activity is closing, so layout changes are
                    // skipped then.
                    if (isFinishing()) return;
                    Log.v("LoginMobile", "bottom: "+0);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mBottomView.getLayoutParams();
                    layoutParams.bottomMargin = 0;
                    mBottomView.setLayoutParams(layoutParams);
                }

                @Override
                public void onKeyboardShown(int height) {
                    if (isFinishing()) return;

                    Log.v("LoginMobile", "bottom: "+height);

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mBottomView.getLayoutParams();
                    layoutParams.bottomMargin = height;
                    mBottomView.setLayoutParams(layoutParams);
                }
            });
        }
    }

    /**
     * Used for navigation and login so a country name is always sent, even before loadCountries
     * has resolved one.
     */
    private String getCountryNameOrDefault() {
        if (!TextUtils.isEmpty(countryName)) return countryName;
        return getString(R.string.common_china);
    }

    /**
     * Needs phone permission; with no line number it only brings up the keyboard so the user can
     * type the number.
     */
    private void fillPhoneFromSim() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumer = tm.getLine1Number();
        if (TextUtils.isEmpty(phoneNumer)) {
            showKeyboardDelayed();
            return;
        }

        // 去除国家区号前缀
        if (phoneNumer.startsWith("+") && phoneNumer.length() > 3) {
            if (countries != null && !countries.isEmpty()) {
                for (int i = 0; i < countries.size(); i++) {

                    // Strips only the first matching prefix; the loop breaks so a second entry
                    // cannot strip digits again.
                    if (phoneNumer.startsWith(countries.get(i).value)) {
                        phoneNumer = phoneNumer.replace(countries.get(i).value, "");

                        break;
                    }
                }
            }

            for (int i = 0; i < dialCodes.length; i++) {
                String dc = dialCodes[i];
                if (phoneNumer.startsWith(dc)) {
                    phoneNumer = phoneNumer.replace(dialCodes[i], "");

                    break;
                }
            }
        }
        simPhoneNumber = phoneNumer;

        // The field can be unbound by the time the permission callback runs, so the number is
        // stored but not shown.
        if (mEtMobile == null) return;

        // Setting the text triggers the watcher, which switches the button label to login because
        // the text now equals simPhoneNumber.
        mEtMobile.setText(phoneNumer);
    }

    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Loads the registration countries off the main thread and resolves nationId and countryName
     * in up to three steps: the device dialing code, then "+66", then the first list entry.
     */
    private void loadCountries() {
        RxTools2Kt.execAsync(new IExec<List<CountryManager.Country>>() {
            @Override
            public List<CountryManager.Country> doInBackground() throws Exception {
                return CountryManager.Companion.getInstance().getRegisterCountryList();
            }

            @Override
            public void onSuccess(List<CountryManager.Country> countries) {
                if (countries == null || isFinishing()) {
                    return;
                }
                for(CountryManager.Country country: countries){
                    // Compared with countryCode as built in initView, plus sign included; the loop
                    // does not break, so if several entries share a code the last one wins.
                    if(TextUtils.equals(country.getCode(), countryCode)){
                        if(mTvDistrict != null){
                            mTvDistrict.setText(countryCode);
                        }
                        nationId = country.getId();
                        countryName = country.getName();
                    }
                }
                // 未匹配到本机国家时默认使用+66
                if(nationId == 0){
                    countryCode = "+66";
                    if(mTvDistrict != null){
                        mTvDistrict.setText(countryCode);
                    }
                    for(CountryManager.Country country: countries){
                        if(TextUtils.equals(country.getCode(), countryCode)){
                            nationId = country.getId();
                            countryName = country.getName();
                        }
                    }
                }
                // Last resort shows the first country's name, not its code, in the district field.
                if(nationId == 0 && countries != null && countries.size() >0){
                    if(mTvDistrict != null){
                        mTvDistrict.setText(countries.get(0).getName());
                    }
                    nationId = countries.get(0).getId();
                    countryName = countries.get(0).getName();
                }

            }

            // Failures are ignored, so nationId stays 0 and countryName empty until the picker
            // sets them.
            @Override
            public void onError(@NotNull LocaleException e) {

            }
        });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_login_mobile;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setupKeyboardListener();
        faceToolbar.setTitle("Log in");
        faceToolbar.setOnBackClickListener(this::onBackClicked);
        // Builds the initial dialing code from the device, e.g. "91" becomes "+91", before the
        // country list confirms it.
        countryCode = "+".concat(StringUtil.getCountryZipCode(getApplicationContext()));
        mTvDistrict.setText(countryCode);
        loadCountries();

        mEtMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!phoneEdited) {
                    phoneEdited = true;
                }

                // Clear button is hidden rather than removed when the field is empty, so the
                // layout does not shift.
                if (TextUtils.isEmpty(s.toString())) {
                    clean.setVisibility(View.INVISIBLE);

                } else {
                    clean.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(simPhoneNumber) && simPhoneNumber.equals(s.toString())) {
                    mTvNext.setText(getString(R.string.account_login));
                } else {
                    mTvNext.setText(getString(R.string.account_get_code));
                }

                // Re-evaluated on every keystroke, so clearing the field disables the button at
                // once.
                mTvNext.setEnabled(isPhoneValid());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Only the first tap in each 300 ms window is passed on, so a double tap does not send two
        // requests.
        RxView.clicks(mTvNext)
                .throttleFirst(300, TimeUnit.MILLISECONDS)
                .subscribe(this::onGetCodeClicked);

        //权限申请
        PermissionHelper permissionHelper = new PermissionHelper(this);
        permissionHelper.setOnGrantedListener(this::onPermissionGranted);
        permissionHelper.setDeniedListener(this::onPermissionDenied);
        // Granting leads to fillPhoneFromSim, and denying only shows the keyboard.
        permissionHelper.request(Manifest.permission_group.PHONE);
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Three outcomes: the SIM number logs in directly; otherwise a code is sent unless one was
     * sent for this exact text within 60 s, in which case the code page opens without a new
     * request. Example: sent at t, tapped again at t+30 s gives 30000 < 60000, so no new SMS.
     */
    private void onGetCodeClicked(Unit u) throws Exception {
        if (!TextUtils.isEmpty(simPhoneNumber) && simPhoneNumber.equals(mEtMobile.getText().toString())) {
            showLoading(true);
            presenter.autoRegisterOrLogin(
                    nationId,
                    mTvDistrict.getText().toString().replaceAll("\\+", ""),
                    getCountryNameOrDefault(),
                    mEtMobile.getText().toString()
            );
        } else if (System.currentTimeMillis() - SPUtils.getInstance().getLong(mEtMobile.getText().toString()) > 60 * 1000) {
            showLoading(true);
            presenter.sendSmsCode(
                    mTvDistrict.getText().toString().replaceAll("\\+", ""),
                    mEtMobile.getText().toString().replaceAll(" ", ""));
        } else {
            // 60秒内已发送过验证码，直接进入验证码页
            Postcard postcard = ARouter.getInstance().build("/account/login_code");
            postcard.withInt("nation", nationId);
            postcard.withString("mobile", mEtMobile.getText().toString());
            postcard.withString("countyCode", mTvDistrict.getText().toString().replaceAll("\\+", ""));
            postcard.withString("countyName", getCountryNameOrDefault());
            postcard.navigation();
        }
    }

    private void onPermissionGranted(String permission) {
        fillPhoneFromSim();
    }

    private void onPermissionDenied(String permission, String detailMessage, int code) {
        showKeyboardDelayed();
    }

    private void showKeyboard() {
        if (isFinishing()) return;
        if (mEtMobile != null) {
            KeyboardUtils.showSoftInput(mEtMobile, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * With an empty phoneRegex any non-blank number passes; otherwise the whole space-free string
     * must match the pattern.
     */
    private boolean isPhoneValid() {
        String phone = mEtMobile.getText().toString().replaceAll(" ", "");
        if (TextUtils.isEmpty(phone)) return false;

        if (TextUtils.isEmpty(phoneRegex)) return true;

        return Pattern.matches(phoneRegex, phone);
    }
    private void showLoading(boolean start) {
        if (start) {
            KlLoader.show(this);
        } else {
            KlLoader.dismiss();

        }
    }
    /**
     * The 400 ms delay lets the window settle before the keyboard is requested; onDestroy clears
     * the pending post.
     */
    private void showKeyboardDelayed() {
        if (mEtMobile == null) return;
        mEtMobile.postDelayed(() -> showKeyboard(), 400);
    }

    /**
     * Despite its name this is the code-sent callback: it dismisses the loader, records the send
     * time that the 60 s check reads, and opens the code page with the same extras as the direct
     * path.
     */
    @Override
    public void showLoading() {
        showLoading(false);
        SPUtils.getInstance().put(mEtMobile.getText().toString(), System.currentTimeMillis());
        CommonToast.showRes(R.string.common_login_verification_sended);
        Postcard postcard = ARouter.getInstance().build("/account/login_code");
        postcard.withInt("nation", nationId);
        postcard.withString("mobile", mEtMobile.getText().toString());
        postcard.withString("countyCode", mTvDistrict.getText().toString().replaceAll("\\+", ""));
        postcard.withString("countyName", getCountryNameOrDefault());
        postcard.navigation();
    }


    /**
     * Makes the status bar transparent and adds a top margin to the content equal to its height,
     * so the layout does not sit under it.
     */
    @Override
    protected int getStatusBarColor() {
        StatusBarUtil.setTransparent(this);

        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(android.R.id.content));
        return R.color.common_transparent;
    }

    @Override
    public void showMessage(String text) {
        showLoading(false);

        Log.v("LoginMobile", "detail: " + text);
        CommonToast.show(text);
    }

    /**
     * Called on successful login: it passes the logged-in user id to InnoMain under the
     * "saveUserInfo" action, then closes the screen.
     */
    @Override
    public void hideLoading() {
        Map<String, Object> userMap = new HashMap<>();
        userMap.put("action", "saveUserInfo");
        userMap.put("member_id", String.valueOf(UserManager.getInstance().getUser().userId));
        InnoMain.changeValueMap(userMap);
        showLoading(false);
        finish();
    }

    /**
     * Only dismisses the loader; the presenter drives any further step.
     */
    @Override
    public void onNextStep() {
        showLoading(false);
    }

    @Nullable
    @Override
    protected LoginMobilePresenter createPresenter() {
        return new LoginMobilePresenter();
    }

    /**
     * Returns false for a null or non-EditText view, so only a focused text field can cause the
     * keyboard to hide.
     */
    protected boolean isOutsideEditText(View v, MotionEvent event) {
        boolean isOutside = false;
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Touch coordinates are compared with the field's window position and size; a touch
            // exactly on an edge counts as inside.
            if (event.getX() < left || event.getX() > right || event.getY() > (bottom) || event.getY() < top) {
                // 点击的是输入框区域外
                isOutside = true;
            }
        }
        return isOutside;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // Only ACTION_DOWN is checked, and the event is always passed on, so taps elsewhere
            // still reach their views.
            if (isOutsideEditText(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the picker launched from onViewClicked; its name and nation
        // override whatever loadCountries resolved.
        if (resultCode == RESULT_OK && requestCode == 1) {

            String code = data.getStringExtra("code");
            String flag = data.getStringExtra("flag");
            this.countryName = data.getStringExtra("name");
            this.nationId = data.getIntExtra("nation", 0);
            mTvDistrict.setText(code);
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling is delegated to AppManager instead of simply finishing.
        AppManager.getInstance().handleBackPressed(this);
    }

    @Override
    protected void onDestroy() {
        // Removes pending posts, including the delayed keyboard show, so it cannot run after
        // destruction.
        if (mEtMobile.getHandler() != null) {
            mEtMobile.getHandler().removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    @OnClick({R2.id.ll_district, R2.id.clean})
    public void onViewClicked(View view) {
        if (view.getId() == R.id.ll_district) {
            // The current district text is passed so the picker can mark it, and the result
            // returns through onActivityResult with request code 1.
            startActivityForResult(new Intent(this, CountrySelectActivity.class).putExtra("code", mTvDistrict.getText().toString()), 1);
        } else if (view.getId() == R.id.clean) {
            // Emptying the field triggers the watcher, which hides the clear button and disables
            // the next button.
            mEtMobile.setText("");
        }
    }
}
