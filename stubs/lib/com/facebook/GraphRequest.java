/*
 * Stand-in for com.facebook.GraphRequest of the Facebook Android SDK 8.2.0
 * (facebook-login/-common/-core; it needs a Facebook app id and Facebook's servers, not reachable
 * here). Only the /me request. It is answered in process, on the main thread: the token's user id
 * and name when the token is the current, unexpired login, error 190 (invalid token) otherwise.
 * executeAsync returns nothing here (the SDK returns its AsyncTask, which the app ignores).
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public final void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken current = AccessToken.getCurrentAccessToken();
            Profile profile = Profile.getCurrentProfile();
            if (accessToken == null || accessToken != current || current.isExpired()) {
                callback.onCompleted(null,
                        new GraphResponse(new FacebookRequestError(190, "Invalid OAuth access token.")));
                return;
            }
            JSONObject me = new JSONObject();
            try {
                me.put("id", current.getUserId());
                if (profile != null && profile.getName() != null) {
                    me.put("name", profile.getName());
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            callback.onCompleted(me, new GraphResponse(null));
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
