/*
 * Stand-in for com.applovin.sdk.AppLovinAd of the AppLovin SDK 11.3.1 (com.applovin:applovin-sdk;
 * it needs AppLovin's remote ad servers). Only used as a type by the app: an ad handed from load
 * to show.
 */
package com.applovin.sdk;

public interface AppLovinAd {
}
