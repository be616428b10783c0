/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient of Google Sign-In
 * (play-services-auth 17.0.0; needs Google Play services, not here). getSignInIntent gives the
 * intent of the sign-in screen (no activity answers it here); its result is read by
 * GoogleSignIn.getSignedInAccountFromIntent.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(context.getPackageName());
    }
}
