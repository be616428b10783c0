/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn of Google Sign-In
 * (play-services-auth 17.0.0; needs Google Play services, not here). The result of the sign-in
 * screen, read by getSignedInAccountFromIntent, is "cancelled" (ApiException 12501,
 * SIGN_IN_CANCELLED) unless a test has set an account with setAccountForTest; then that account
 * is signed in and becomes the last signed-in account (kept in memory).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private static final int SIGN_IN_CANCELLED = 12501;
    private static GoogleSignInAccount testAccount;
    private static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    /**
     * Test hook (not in the library): later sign-ins succeed as this Google account; a null id
     * makes them cancel again. Only tests call it.
     */
    public static synchronized void setAccountForTest(String id, String displayName, Uri photoUrl) {
        testAccount = id == null ? null : new GoogleSignInAccount(id, displayName, photoUrl);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    /**
     * The intent is ignored here: the library reads the sign-in result from it, while this stub
     * answers only from the test account.
     */
    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        final GoogleSignInAccount account = testAccount;
        if (account != null) {
            lastSignedIn = account;
        }
        return new Task<GoogleSignInAccount>() {
            @Override
            public <X extends Throwable> GoogleSignInAccount getResult(Class<X> exceptionType) throws X {
                if (account != null) {
                    return account;
                }
                ApiException failure = new ApiException(new Status(SIGN_IN_CANCELLED, "Sign in action cancelled"));
                if (exceptionType.isInstance(failure)) {
                    throw exceptionType.cast(failure);
                }
                throw new IllegalStateException(failure);
            }
        };
    }
}
