package vchat.account.login.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.innotech.deercommon.bean.base.BaseResponse;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import vchat.common.ad.openad.OpenAdManager;
import vchat.common.entity.response.ConfigInfo;
import vchat.common.entity.response.UserInfo;
import vchat.common.fcm.FcmManager;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.UserManager;
import vchat.common.report.BranchReport;

/**
 * What the two phone-login screens share: asking for an SMS code, and what follows once the
 * server has logged the user in.
 */
final class PhoneLogin {

    /**
     * Holds static helpers only.
     */
    private PhoneLogin() {
    }

    /** Blocking: the server sends a new code to the number. */
    static void requestSmsCode(String countryCode, String mobile) {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/user/userApi/SendSmsCode");
        builder.param("country_code", countryCode);
        builder.param("mobile", mobile);
        // The answer's content is not read; only a failure matters.
        builder.build(BaseResponse.class).execute();
    }

    /**
     * Keeps the user and routes as the social login does (LoginActivity.onLoginSuccess): a new or
     * incomplete profile (no nickname or no sex) goes to the profile screens when a login config
     * exists, everyone else goes home. A phone sign-in brings no avatar or name, so the profile
     * starts at the fill screen.
     */
    static void onLoggedIn(Context context, UserInfo userInfo) {
        // The user is stored and saved before routing, so the next screen finds it.
        UserManager.getInstance().updateUser(userInfo);
        UserManager.getInstance().saveUser();
        ConfigInfo.LoginConfig loginConfig = ConfigManager.getInstance().getConfig().login;
        // sex 0 means no sex has been set.
        boolean incomplete = TextUtils.isEmpty(userInfo.nickname) || userInfo.sex == 0;
        BranchReport.getInstance().reportLogin();

        // Without a login config even an incomplete profile goes home.
        if (incomplete && loginConfig != null) {
            ARouter.getInstance().build("/personal/personal/fill").navigation(context);
        } else {
            ARouter.getInstance().build("/app/home").navigation(context);
        }

        // Push token and ad work start after routing, for every login.
        FcmManager.getInstance().registerToken();
        FcmManager.getInstance().refreshToken();
        OpenAdManager.getInstance().fetchAd(context);
    }
}
