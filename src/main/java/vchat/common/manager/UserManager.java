/*
 * Holds the signed-in user's profile in a static field, persisted as JSON under one key in the
 * "user" preferences. The constructor restores it, and updateUser and saveUser write it back and
 * post UserInfoChangeEvent. logout clears only the two tokens. fetchSelfInfo replaces the profile
 * with the server's copy, and refreshUserInfoAsync runs it in the background before refreshing the
 * push token.
 */
package vchat.common.manager;

import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.utils.GsonUtil;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import vchat.common.analytics.Analytics;
import vchat.common.analytics.IAnalytics;
import vchat.common.entity.response.UserInfo;
import vchat.common.event.UserInfoChangeEvent;
import vchat.common.fcm.FcmManager;
import vchat.common.im.RongyunUtily;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;

public class UserManager {

    private static UserInfo currentUser;

    private static UserManager instance = null;

    /**
     * Uses double-checked creation. The first call also runs loadUser, which subscribes the stored
     * push topics.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    private UserManager() {
        loadUser();
    }

    private SPUtils getPrefs() {
        return SPUtils.getInstance("user");
    }

    /**
     * When the stored JSON is missing or parses to null, an empty UserInfo is used. getUser then
     * still returns an object, and isLoggedIn reports false.
     */
    private void loadUser() {
        String json = getPrefs().getString("sp_login_user");
        currentUser = GsonUtil.fromJson(json, UserInfo.class);
        if (null == currentUser) {
            currentUser = new UserInfo();
        }
        FcmManager.getInstance().subscribeTopics(currentUser.getPushToics());
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(currentUser.token);
    }

    public UserInfo getUser() {
        return currentUser;
    }

    /**
     * Does nothing without an IM token. Analytics login happens only when analytics is not already
     * logged in.
     */
    public void initImServices(UserInfo user) {
        if (!TextUtils.isEmpty(user.ryToken)) {
            RongyunUtily.getInstance().connectIm(user.ryToken);
            IAnalytics analytics = Analytics.getInstance();
            if (!analytics.isLoggedIn()) {
                analytics.login(user.userId);
            }
        }
    }

    /**
     * Other profile fields stay stored, so the last profile survives logout, and no change event
     * is posted. Topics are resubscribed with null.
     */
    public void logout() {
        currentUser.token = "";
        currentUser.ryToken = "";
        String json = GsonUtil.toJson(currentUser);
        FcmManager.getInstance().subscribeTopics(null);
        getPrefs().put("sp_login_user", json);
        Analytics.getInstance().logout();
    }

    public void saveUser() {
        getPrefs().put("sp_login_user", GsonUtil.toJson(currentUser));
        EventBus.getDefault().post(new UserInfoChangeEvent());
    }

    /**
     * A response without a token keeps the current one, so replacing the profile with server data
     * does not drop the login.
     */
    public void updateUser(UserInfo user) {
        if (TextUtils.isEmpty(user.token)) {
            user.token = currentUser.token;
        }
        currentUser = user;
        String json = GsonUtil.toJson(currentUser);
        getPrefs().put("sp_login_user", json);
        EventBus.getDefault().post(new UserInfoChangeEvent());
    }

    /**
     * Errors are ignored. The push token is refreshed only after fetchSelfInfo returns normally.
     */
    public void refreshUserInfoAsync() {
        RxTools2Kt.exec(new IExec<Boolean>() {

            @Override
            public Boolean doInBackground() {
                fetchSelfInfo();
                return true;
            }

            @Override
            public void onSuccess(Boolean result) {
                FcmManager.getInstance().refreshToken();
            }

            @Override
            public void onError(@NotNull LocaleException e) {}
        });
    }

    /**
     * Blocks on the request. A null response leaves the stored user unchanged.
     */
    public void fetchSelfInfo() {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/user/userApi/getSelfInfo");
        UserInfo user = builder.build(UserInfo.class).execute();
        if (user != null) {
            UserManager.getInstance().updateUser(user);
        }
    }

}
