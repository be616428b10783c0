/*
 * Stand-in for com.facebook.login.LoginResult of the Facebook Android SDK 8.2.0 (facebook-common;
 * it needs a Facebook app id and Facebook's servers, not reachable here). The token of a login.
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {
    private final AccessToken accessToken;
    private final Set<String> recentlyGrantedPermissions;
    private final Set<String> recentlyDeniedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions,
                       Set<String> recentlyDeniedPermissions) {
        this.accessToken = accessToken;
        this.recentlyGrantedPermissions = recentlyGrantedPermissions;
        this.recentlyDeniedPermissions = recentlyDeniedPermissions;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
