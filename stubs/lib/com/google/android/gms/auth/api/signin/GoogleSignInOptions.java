/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions of Google Sign-In
 * (play-services-auth 17.0.0; needs Google Play services, not here). Only DEFAULT_SIGN_IN and the
 * Builder calls the app makes.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    final boolean emailRequested;

    private GoogleSignInOptions(boolean emailRequested) {
        this.emailRequested = emailRequested;
    }

    public static final class Builder {
        private boolean emailRequested;

        public Builder(GoogleSignInOptions options) {
            this.emailRequested = options.emailRequested;
        }

        public final Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public final GoogleSignInOptions build() {
            return new GoogleSignInOptions(emailRequested);
        }
    }
}
