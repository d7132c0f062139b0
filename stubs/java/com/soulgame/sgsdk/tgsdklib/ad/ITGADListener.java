/*
 * Stand-in for the Yomob ad SDK's (TGSDK) listener of shown, failed, clicked and closed ads.
 */
package com.soulgame.sgsdk.tgsdklib.ad;

public interface ITGADListener
{
    void onShowSuccess(String scene, String adId);

    void onShowFailed(String scene, String adId, String error);

    void onADClick(String scene, String adId);

    void onADClose(String scene, String adId, boolean couldReward);
}
