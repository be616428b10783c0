/*
 * Stand-in for com.facebook.FacebookException of the Facebook Android SDK 8.2.0
 * (facebook-login/-common/-core; it needs a Facebook app id and Facebook's servers, not reachable
 * here). Only the type (FacebookCallback.onError); the stand-in login never fails this way.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException() {
    }
}
