/*
 * Adapts the TGSDK rewarded-video library to the ad interface used by the rest of the program.
 * Activity lifecycle calls are passed straight to TGSDK. onCreate stores the activity, initializes
 * the SDK with the app id and registers this object as TGSDK's ad listener, so onCreate must run
 * before requestVideo or display. requestVideo preloads ads, and the preload callbacks update
 * isVideoAdsLoaded. display shows the ad for the fixed scene id. The show, click and close
 * callbacks then report to the listener given through setListener.
 */
package com.valnetec.lib;

import android.app.Activity;
import android.content.Intent;

import com.sylarix.lib.ISylarixAd;
import com.sylarix.lib.ISylarixAdListener;
import com.soulgame.sgsdk.tgsdklib.TGSDK;
import com.soulgame.sgsdk.tgsdklib.TGSDKServiceResultCallBack;
import com.soulgame.sgsdk.tgsdklib.ad.ITGADListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGPreloadListener;

import java.util.Map;

public class CkYomob implements ISylarixAd, ITGADListener{

	/**
	 * The placement arguments are ignored; every availability check and show uses this scene id
	 * from the constructor.
	 */
	private final String mSceneId;
	private final String mChannelId;
	private final String mAppId;
	private Activity mActivity;
	private ISylarixAdListener mListener;
	/**
	 * Set true only when an award video finishes loading. Cleared by a preload failure, a show
	 * failure or a close while a listener is set.
	 */
	private boolean isVideoAdsLoaded = false;
    /**
     * Set by display: true when TGSDK accepted the show, false when it refused.
     */
    private boolean isVideoAdsDisplayed = false;
	private static final String NAME = "Yomob";
	
	public CkYomob(String appId,String sceneId) {
        // This runs before any setListener call, so the message goes only to standard output.
        log("CkYomob");
        this.mAppId = appId;
        this.mChannelId = "";
        this.mSceneId = sceneId;
    }
	
	@Override
	public void onCreate(Activity activity) {
		log("onCreate");
        mActivity = activity;
        
        /**
         * 获取SDK初始化结果
         * <p>
         * onSuccess在初始化成功将被调用<br>
         * onFailure在初始化失败被调用
         */  
        TGSDK.initialize(mActivity, mAppId, new TGSDKServiceResultCallBack() {

            @Override
            public void onSuccess(Object result, Map<String, String> userData) {
                log("TGSDKServiceResultCallBack init success.");
            }

            @Override
            public void onFailure(Object result, String errMsg) {
                log("TGSDKServiceResultCallBack init failed.");
            }
            
        });
        
        /**
         * 订阅广告展示、点击、关闭结果回调
         */
        TGSDK.setADListener(this); 
		
	}

	@Override
	public void onStart(Activity activity) {
		log("onStart");
		TGSDK.onStart(activity);
		
	}

	@Override
	public void onResume(Activity activity) {
		log("onResume");
		TGSDK.onResume(activity);
		
	}

	@Override
	public void onPause(Activity activity) {
		log("onPause");
		TGSDK.onPause(activity);
		
	}

	@Override
	public void onStop(Activity activity) {
		log("onStop");
		TGSDK.onStop(activity);
		
	}

	@Override
	public void onDestroy(Activity activity) {
		log("onDestroy");
		TGSDK.onDestroy(activity);
		
	}

	@Override
	public boolean initialized() {
		// Becomes true once onCreate has stored the activity, whether or not SDK initialization
		// succeeded, because the init callbacks only log.
		return mActivity != null;
	}

	@Override
	public void requestVideo(String placement) {
		// A loaded award video suppresses another preload until a failure or close clears the
		// flag.
		if (!isVideoAdsLoaded) {
            TGSDK.preloadAd(mActivity, new ITGPreloadListener() {

                @Override
                public void onPreloadSuccess(String adId) {
                    log("the ads configuration obtain success. " + adId);
                }

                @Override
                public void onPreloadFailed(String adId, String msg) {
                    log("the ads configuration obtain failed. " + adId + ", " + msg);
                    // Clearing the flag lets the next requestVideo call try the preload again.
                    isVideoAdsLoaded = false;
                }

                @Override
                public void onInterstitialLoaded(String adId) {
                    log("the ads static Interstitial screen ads already. " + adId);
                }

                @Override
                public void onInterstitialVideoLoaded(String adId) {
                    log("the ads Interstitial Video ads already. " + adId);
                }

                @Override
                public void onAwardVideoLoaded(String adId) {
                    // Only award videos mark the ad as loaded; interstitial loads are only logged.
                    log("the ads video ads already. " + adId);
                    isVideoAdsLoaded = true;
                    isVideoAdsDisplayed = false;
                }

            });
        }
		
	}

	@Override
	public boolean hasVideo(String placement) {
		// True between an award-video load and a successful display. For example, loaded=true with
		// displayed=false gives true; after display shows the ad, displayed=true gives false.
		return isVideoAdsLoaded && !isVideoAdsDisplayed;
	}

	@Override
	public void display(String placement) {
		 if (TGSDK.couldShowAd(mSceneId)){
			log("display ads YES!!!");
	        TGSDK.showAd(mActivity, mSceneId);
	        isVideoAdsDisplayed = true;
	       } else {
		    log("display ads NO!!!");
		    // When TGSDK refuses, hasVideo reflects the loaded flag alone again.
		    isVideoAdsDisplayed = false;
	      }
		
	}

	@Override
	public String name() {
		return NAME;
	}

	@Override
	public void log(String msg) {
		System.out.println("[" + CkYomob.class.getSimpleName() + "] " + msg);
        // Until setListener runs, messages go only to standard output.
        if (mListener != null) mListener.log(msg, NAME);
		
	}

	@Override
	public void setListener(ISylarixAdListener listener) {
		mListener = listener;
		
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the result to TGSDK but always returns false, so the result is never reported as
		// handled here.
		TGSDK.onActivityResult(mActivity, requestCode, resultCode, data);  
		return false;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	@Override
    public void onShowSuccess(String scene, String adId) {
        log("ITGADListener start show ads. " + scene + "," + adId);
        if (mListener != null) {
            // The start of a show is reported as a watch event.
            mListener.onVideoAdWatch(NAME);
        }
    }

    @Override
    public void onShowFailed(String scene, String adId, String error) {
        log("ITGADListener show ads failed. " + scene + ", " + adId + "," + error);
        // After a failed show, a new requestVideo call is needed before hasVideo can return true.
        isVideoAdsLoaded = false;
        if (mListener != null) {
            mListener.onVideoAdFailed(NAME);
        }
    }

    @Override
    public void onADClick(String scene, String adId) {
        log("ITGADListener click the ads. " + scene + "," + adId);
        if (mListener != null) {
            mListener.onVideoAdClicked(NAME);
        }
    }

    @Override
    public void onADClose(String scene, String adId, boolean couldReward) {
        log("ITGADListener close the ads. " + scene + "," + adId);
        
        // The finish event comes first, then exactly one of reward or cancel, chosen by
        // couldReward.
        if (mListener != null) {
            mListener.onVideoAdFinishPlay(NAME);
            isVideoAdsLoaded = false;
            if (couldReward) {
                log("ITGRewardVideoADListener archive the ads condition, send the reward to user. " + adId);
                mListener.onVideoAdReward(NAME);
            } else {
                log("ITGRewardVideoADListener not archive the ads condition. " + adId);
                mListener.onVideoAdCancelled(NAME);
            }
        }
    }

}
