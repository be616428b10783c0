/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount of Google Sign-In
 * (play-services-auth 17.0.0; needs Google Play services, not here): the signed-in account set by a
 * test through GoogleSignIn.setAccountForTest.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final Uri photoUrl;

    GoogleSignInAccount(String id, String displayName, Uri photoUrl) {
        this.id = id;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
