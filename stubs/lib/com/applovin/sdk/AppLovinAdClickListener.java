/*
 * Stand-in for com.applovin.sdk.AppLovinAdClickListener of the AppLovin SDK 11.3.1
 * (com.applovin:applovin-sdk; it needs AppLovin's remote ad servers). Callback of
 * AppLovinInterstitialAdDialog; the stand-in ad is never clicked.
 */
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
