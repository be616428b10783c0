/*
 * Stand-in for com.applovin.sdk.AppLovinAdDisplayListener of the AppLovin SDK 11.3.1
 * (com.applovin:applovin-sdk; it needs AppLovin's remote ad servers). Callback of
 * AppLovinInterstitialAdDialog.
 */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
