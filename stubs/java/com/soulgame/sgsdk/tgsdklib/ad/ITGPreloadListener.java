/*
 * Stand-in for the Yomob ad SDK's (TGSDK) preload listener of TGSDK.preloadAd.
 */
package com.soulgame.sgsdk.tgsdklib.ad;

public interface ITGPreloadListener
{
    void onPreloadSuccess(String adId);

    void onPreloadFailed(String adId, String msg);

    void onInterstitialLoaded(String adId);

    void onInterstitialVideoLoaded(String adId);

    void onAwardVideoLoaded(String adId);
}
