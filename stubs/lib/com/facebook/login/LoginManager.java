/*
 * Stand-in for com.facebook.login.LoginManager of the Facebook Android SDK 8.2.0 (facebook-common;
 * it needs a Facebook app id and Facebook's servers, not reachable here). No login screen is shown:
 * logInWithReadPermissions answers the registered callback on the main thread, with onCancel
 * (the user closed the dialog) unless a test has set an account with setAccountForTest. Then a new
 * access token for that user becomes current and onSuccess is called; the user's Profile becomes
 * current just after, as the SDK's profile fetch does after a first login. logOut clears both.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static LoginManager instance;
    private static String testUserId;
    private static String testUserName;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Test hook (not in the SDK): later logins succeed as this Facebook user; a null userId makes
     * them cancel again. Only tests call it.
     */
    public static synchronized void setAccountForTest(String userId, String name) {
        testUserId = userId;
        testUserName = name;
    }

    /**
     * The CallbackManager is ignored here: the callback is answered straight from
     * logInWithReadPermissions, while the SDK calls it only once the activity result reaches
     * CallbackManager.onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final String userId;
        final String name;
        synchronized (LoginManager.class) {
            userId = testUserId;
            name = testUserName;
        }
        final String appId = activity.getPackageName();
        final Set<String> granted = permissions == null ? new HashSet<>() : new HashSet<>(permissions);
        mainHandler.post(() -> {
            FacebookCallback<LoginResult> target = callback;
            if (userId == null) {
                if (target != null) {
                    target.onCancel();
                }
                return;
            }
            Date now = new Date();
            AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), appId, userId,
                    granted, Collections.emptySet(), Collections.emptySet(), AccessTokenSource.WEB_VIEW,
                    new Date(now.getTime() + TOKEN_LIFETIME_MS), now, new Date(now.getTime() + TOKEN_LIFETIME_MS));
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(null);
            mainHandler.post(() -> {
                if (AccessToken.getCurrentAccessToken() == token) {
                    Profile.setCurrentProfile(new Profile(userId, null, null, null, name, null));
                }
            });
            if (target != null) {
                target.onSuccess(new LoginResult(token, granted, new HashSet<>()));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
