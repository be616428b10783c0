/*
 * Stand-in for com.facebook.Profile of the Facebook Android SDK 8.2.0
 * (facebook-login/-common/-core; it needs a Facebook app id and Facebook's servers, not reachable
 * here). The profile of the stand-in login (see login.LoginManager), kept in memory.
 */
package com.facebook;

import android.net.Uri;

public final class Profile {
    private static Profile current;

    private final String id;
    private final String name;

    public Profile(String id, String firstName, String middleName, String lastName, String name, Uri linkUri) {
        // firstName, middleName, lastName and linkUri are dropped, and a null id is not rejected
        // as the SDK does.
        this.id = id;
        this.name = name;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getName() {
        return name;
    }

    /** The Graph API picture address, built as the SDK builds it. */
    public Uri getProfilePictureUri(int width, int height) {
        Uri.Builder builder = Uri.parse("https://graph.facebook.com").buildUpon()
                .appendPath(id).appendPath("picture");
        if (width > 0) {
            builder.appendQueryParameter("width", String.valueOf(width));
        }
        if (height > 0) {
            builder.appendQueryParameter("height", String.valueOf(height));
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            builder.appendQueryParameter("access_token", token.getToken());
        }
        return builder.build();
    }
}
