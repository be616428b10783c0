/*
 * Stand-in for com.applovin.sdk.AppLovinAdLoadListener of the AppLovin SDK 11.3.1
 * (com.applovin:applovin-sdk; it needs AppLovin's remote ad servers). Callback of
 * AppLovinAdService.loadNextAd.
 */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
