/*
 * Stand-in for com.applovin.sdk.AppLovinAdService of the AppLovin SDK 11.3.1
 * (com.applovin:applovin-sdk; it needs AppLovin's remote ad servers). Only loadNextAd.
 */
package com.applovin.sdk;

public interface AppLovinAdService {
    void loadNextAd(AppLovinAdSize adSize, AppLovinAdLoadListener callback);
}
