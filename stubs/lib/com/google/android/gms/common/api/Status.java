/*
 * Stand-in for com.google.android.gms.common.api.Status of Google Play services
 * (play-services-base 17.0.0; needs Google Play services, not here): a status code and message,
 * carried by ApiException.
 */
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
