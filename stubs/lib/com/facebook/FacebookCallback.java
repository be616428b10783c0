/*
 * Stand-in for com.facebook.FacebookCallback of the Facebook Android SDK 8.2.0
 * (facebook-login/-common/-core; it needs a Facebook app id and Facebook's servers, not reachable
 * here). Result callback of LoginManager.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
