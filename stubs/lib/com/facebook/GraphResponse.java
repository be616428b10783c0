/*
 * Stand-in for com.facebook.GraphResponse of the Facebook Android SDK 8.2.0
 * (facebook-login/-common/-core; it needs a Facebook app id and Facebook's servers, not reachable
 * here). Holds the answer of a stand-in GraphRequest; no HTTP connection is made, so
 * getConnection() is null.
 */
package com.facebook;

import java.net.HttpURLConnection;

public class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public final FacebookRequestError getError() {
        return error;
    }

    public final HttpURLConnection getConnection() {
        return null;
    }
}
