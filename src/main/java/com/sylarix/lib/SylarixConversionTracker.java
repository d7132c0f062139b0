/*
 * Forwards game conversion and analytics events to every registered IEventTracker, kept in a
 * static map keyed by each tracker's SDK name. Many events come in two forms. One loops over all
 * registered trackers. The other looks up a single tracker by tag and falls back to NULL_TRACKER
 * when the tag is unknown. Trackers must be added through addListener before events are sent,
 * because nothing is queued or replayed for a tracker added later. All state is static and shared
 * by every caller.
 */
package com.sylarix.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SylarixConversionTracker {
	private static final String TAG = "SylarixConversionTracker";
	/**
	 * Read once at class load. It decides both whether NULL_TRACKER is put in the map and whether
	 * the debug-only logging below runs.
	 */
	private static final boolean DEBUG = Sylarix.isDebugBuild(); 

	/**
	 * Returned by getListenerByTag for unknown tags, so tag-targeted calls never call a method on
	 * null. In debug builds it is also registered in the map, so it receives every broadcast as
	 * well.
	 */
	private final static IEventTracker NULL_TRACKER = new NullConversionTracker(DEBUG);
	
	/**
	 * Keyed by getSdkName(). ConcurrentHashMap rejects null keys, which is why addListener screens
	 * out null names. The arguments are initial capacity 5, load factor 0.8 and concurrency level
	 * 1. Iterating values() is weakly consistent, so a tracker added during a broadcast may or may
	 * not get that event, and no ConcurrentModificationException is thrown.
	 */
	private static Map<String, IEventTracker> mListeners = new ConcurrentHashMap<>(5, 0.8f, 1);
	
	static{
		// The fallback tracker takes its own SDK name as a key, so in debug builds a real listener
		// that reports the same name is refused as a duplicate.
		if (DEBUG) {
			mListeners.put(NULL_TRACKER.getSdkName(), NULL_TRACKER);
		}
	}
	
    /**
     * Registration is first-wins. A null listener, a null SDK name or an SDK name already in use
     * is logged and ignored, and the existing tracker is never replaced.
     */
    public static void addListener(IEventTracker listener){
    	if (listener == null) {
    		Log.e(TAG, "listener can't be null");
    		return;
    	}
		    	
    	String sdkName = listener.getSdkName();
    	
    	if (sdkName == null) {
    		Log.e(TAG, "listener tag can't be null");
    		return;
    	}
    	
    	if (mListeners.containsKey(sdkName)) {
    		Log.e(TAG, "listener with tag <"+ sdkName +"> already registered");
    		return;
    	}
    	mListeners.put(sdkName, listener);    	
    }
    
    /**
     * Asks every registered tracker to stop, but leaves each one in the map, so later broadcasts
     * still call it. What a disabled tracker does with those calls is up to the tracker.
     */
    public static void disableTracking() {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.disableTracking();
		}
	}
    
    public static void disableTracking(String listenerTag) {
    	getListenerByTag(listenerTag).disableTracking();
    }
    
    /**
     * Lookup behind every tag-targeted method. A tag that is not registered yields NULL_TRACKER
     * instead of null, so a mistyped tag goes to the fallback, and this is logged only in debug
     * builds. A null tag is not guarded, and ConcurrentHashMap.get throws NullPointerException on
     * it.
     */
    private static IEventTracker getListenerByTag(String listenerTag){
    	IEventTracker listener = mListeners.get(listenerTag);
		if(listener == null){
			if(DEBUG){
				Log.d(TAG, "No listener found for tag: " + listenerTag);
			}
			return NULL_TRACKER;
		}
		return listener;
    }

	/**
	 * Debug-only trace of how the activity was started. ref holds the intent's data URI as text,
	 * or stays empty when there is no intent or no data. getCallingPackage yields null unless the
	 * activity was started for a result.
	 */
	private static void logReferralSources(Activity activity, String location) {
    	if (DEBUG && activity != null) {
	    	String ref = "";
    		Intent startingIntent = activity.getIntent();
	    	
	    	if (startingIntent != null) {
	    		final Uri refUri = startingIntent.getData();
	    		if (refUri != null) {
	    			ref = refUri.toString();
	    		}
	    	}
	    	
	    	Log.d(TAG, "ReferralSources at " + location + ": callingPkg=" + activity.getCallingPackage() + " ref=" + ref);
	    }    	
    }

	/**
	 * The debug trace is labelled "create". Every tracker then receives the activity, including
	 * NULL_TRACKER in debug builds.
	 */
	public static void onLauncherCreate(Activity activity) {
		logReferralSources(activity, "create");
		
		for (IEventTracker tracker : mListeners.values()) {
			tracker.onLauncherCreate(activity);
		}
	}

	/**
	 * Same sequence as onLauncherCreate, with the trace labelled "resume".
	 */
	public static void onLauncherResume(Activity activity) {
		logReferralSources(activity, "resume");
				
		for (IEventTracker tracker : mListeners.values()) {
			tracker.onLauncherResume(activity);
		}
	}

	public static void retrieveDeeplink(Activity activity) {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.retrieveDeeplink(activity);
		}
	}

	public static void setCityId(String cityId) {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.setCityId(cityId);
		}
	}

	public static void setGameLang(String lang) {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.setGameLang(lang);
		}
	}

	public static void setReferralUrl(Uri referralUrl) {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.setReferralUrl(referralUrl);
		}
	}

	public static void setUserId(String userId) {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.setUserId(userId);
		}
	}
	
	/**
	 * Reaches one tracker only. If listenerTag is not registered, the call goes to NULL_TRACKER
	 * and no other tracker sees it.
	 */
	public static void setUserId(String listenerTag, String userId) {
		getListenerByTag(listenerTag).setUserId(userId);
	}
	
	public static void trackAchievement(String achievementName, int level) {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.trackAchievement(achievementName, level);
		}
	}
	
	public static void trackAchievement(String listenerTag, String achievementName, int level) {
		getListenerByTag(listenerTag).trackAchievement(achievementName, level);
	}

	public static void trackBackToGameAfterXAndGetReward(int level) {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.trackBackToGameAfterXAndGetReward(level);
		}
	}
	
	public static void trackBackToGameAfterXAndGetReward(String listenerTag, int level) {
		getListenerByTag(listenerTag).trackBackToGameAfterXAndGetReward(level);
	}

	public static void trackBackToGameFromBanner(int banner, boolean tapOrView) {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.trackBackToGameFromBanner(banner, tapOrView);
		}
	}
	
	public static void trackBackToGameFromBanner(String listenerTag, int banner, boolean tapOrView) {
		getListenerByTag(listenerTag).trackBackToGameFromBanner(banner, tapOrView);
	}

	public static void trackCrosspromoEvent(String currency, int value,
			String sylarixProductId, String sylarixProductTitle) {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.trackCrosspromoEvent(currency, value, sylarixProductId, sylarixProductTitle);
		}
	}
	
	public static void trackCrosspromoEvent(String listenerTag, String currency, int value,
			String sylarixProductId, String sylarixProductTitle) {
		getListenerByTag(listenerTag).trackCrosspromoEvent(currency, value, sylarixProductId, sylarixProductTitle);
	}
	
	public static void trackCustomEvent(String eventName) {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.trackCustomEvent(eventName);
		}
	}
	
	public static void trackCustomEvent(String listenerTag, String eventName) {
		getListenerByTag(listenerTag).trackCustomEvent(eventName);
	}

	public static void trackFbLogin() {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.trackFbLogin();
		}
	}
	
	public static void trackFbLogin(String listenerTag) {
		getListenerByTag(listenerTag).trackFbLogin();
	}

	/**
	 * Broadcast only, with no tag-targeted form. The three-argument overload below also passes the
	 * resell product id and price currency along with the purchase.
	 */
	public static void trackIap(SylarixBilling.PurchaseDetails purchaseDetails) {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.trackIap(purchaseDetails);
		}
	}

	public static void trackIap(SylarixBilling.PurchaseDetails purchaseDetails, String resellProductId, String resellPriceCurrency) {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.trackIap(purchaseDetails, resellProductId, resellPriceCurrency);
		}
	}

	public static void trackIapSum(int categoryNumber) {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.trackIapSum(categoryNumber);
		}
	}
	
	public static void trackIapSum(String listenerTag, int categoryNumber) {
		getListenerByTag(listenerTag).trackIapSum(categoryNumber);
	}

	/**
	 * Only a tag-targeted form exists, so an accepted invite is reported to one tracker per call.
	 */
	public static void trackInviteAccepted(String listenerTag, String sharedURL) {
		getListenerByTag(listenerTag).trackInviteAccepted(sharedURL);
	}

	public static void trackLevel(int gameLevel) {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.trackLevel(gameLevel);
		}
	}
	
	public static void trackLevel(String listenerTag, int gameLevel) {
		getListenerByTag(listenerTag).trackLevel(gameLevel);
	}

	public static void trackReturningUser() {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.trackReturningUser();
		}
	}
	
	public static void trackReturningUser(String listenerTag) {
		getListenerByTag(listenerTag).trackReturningUser();
	}

	public static void trackSpendCashOnAcceleration(int tappedStone) {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.trackSpendCashOnAcceleration(tappedStone);
		}
	}
	
	public static void trackSpendCashOnAcceleration(String listenerTag, int tappedStone) {
		getListenerByTag(listenerTag).trackSpendCashOnAcceleration(tappedStone);
	}

	public static void trackTutorialComplete() {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.trackTutorialComplete();
		}
	}
	
	public static void trackTutorialComplete(String listenerTag){
		getListenerByTag(listenerTag).trackTutorialComplete();
	}

	/**
	 * Only a tag-targeted form exists. The four event values are forwarded unchanged to the
	 * tracker chosen by listenerTag.
	 */
	public static void trackVideoAd(String listenerTag, boolean finished, String app, String networkName, String unitId) {
		getListenerByTag(listenerTag).trackVideoAd(finished, app, networkName, unitId);
	}
	
	public static void trackZooRestored() {
		for (IEventTracker tracker : mListeners.values()) {
			tracker.trackZooRestored();
		}
	}
	
	public static void trackZooRestored(String listenerTag) {
		getListenerByTag(listenerTag).trackZooRestored();
	}
}
