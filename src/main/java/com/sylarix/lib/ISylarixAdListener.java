package com.sylarix.lib;

/**
 * What an ISylarixAd reports about its videos, each event tagged with the SDK's name.
 */
public interface ISylarixAdListener
{
    void log(String msg, String name);

    void onVideoAdWatch(String name);

    void onVideoAdFinishPlay(String name);

    void onVideoAdCancelled(String name);

    void onVideoAdReward(String name);

    void onVideoAdFailed(String name);

    void onVideoAdClicked(String name);
}
