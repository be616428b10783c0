/*
 * Stand-in for com.facebook.AccessTokenSource of the Facebook Android SDK 8.2.0
 * (facebook-login/-common/-core; it needs a Facebook app id and Facebook's servers, not reachable
 * here). Only the source the stand-in login gives its tokens.
 */
package com.facebook;

public enum AccessTokenSource {
    WEB_VIEW
}
