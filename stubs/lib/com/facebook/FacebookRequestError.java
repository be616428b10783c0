/*
 * Stand-in for com.facebook.FacebookRequestError of the Facebook Android SDK 8.2.0
 * (facebook-login/-common/-core; it needs a Facebook app id and Facebook's servers, not reachable
 * here). The error of a stand-in GraphResponse.
 */
package com.facebook;

public final class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // HttpStatus is fixed at 400 here; the SDK prints the response's own status code.
        return "{HttpStatus: 400, errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
    }
}
