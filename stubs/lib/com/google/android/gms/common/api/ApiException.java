/*
 * Stand-in for com.google.android.gms.common.api.ApiException of Google Play services
 * (play-services-base 17.0.0; needs Google Play services, not here): the failure of a Google API
 * call, with its status code (the stand-in sign-in uses 12501, SIGN_IN_CANCELLED).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    protected final Status mStatus;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
        this.mStatus = status;
    }

    public int getStatusCode() {
        return mStatus.getStatusCode();
    }
}
