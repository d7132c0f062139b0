/*
 * Static facade through which the program reaches a Facebook integration that is supplied at
 * runtime as an IFacebook implementation. init stores that implementation in impl and then calls
 * nativeInitFB. Until then every wrapper does nothing, and queries answer false or an empty
 * string. Each wrapper forwards its arguments unchanged and adds no logic, so the behaviour lives
 * in the implementation. queueImage is the one method that does work of its own: it builds a
 * default picture URL and hands the download to Util.
 */
package com.sylarix.lib;

import com.sylarix.township.lib.Util;

import java.net.MalformedURLException;
import java.net.URL;

public class SylarixFacebook {
	/**
	 * Contract for the implementation passed to init. Every method declared here has a same-named
	 * static wrapper below that forwards to it.
	 */
	public static interface IFacebook {
    	public void addCityLikesRequest(int status, final int token, String limit);
    	public void addLikesOpenGraphIdRequest(int status, final String objectId, String ogType);
    	public void addMyLikedCitiesRequest(int status, final int token, String limit);
    	public boolean canReadFriends();
    	public void deletePendingEvent(String eventId);
    	public void executeLikesBatchRequest();
		public void fbLogEventLogin();
    	public void getAllLikes();
    	public void getPublishPermission();
    	public String getToken();
    	public String getUserId();
    	public String getUsername();
    	public boolean hasPublishPermissions();
    	public void logEvent(String eventName);
    	public void logEvent(String eventName, String currencyCode, int valueAtCents);
    	public void logEventAchievedLevel(int level);
    	public void logEventAchievement(String achievementId);
    	public void logEventInitiatedCheckout();
    	public void logIAP(SylarixBilling.PurchaseDetails iapDetails);
    	public boolean loggedIn();
    	public void login();
    	public void logout();
    	public boolean opening();
    	public void postOnWall(String pid, String longlink, String title, String description);
    	public void postToOpenGraph(String type, String action, String itemUrl);
    	public void request(String oid, String title, String mes);
    	public void requestFriends(int status);
    	public void resetOpening();
    }
    
	/**
	 * Null until init runs. Each wrapper checks it on every call rather than caching it, so a
	 * later init call takes effect at once.
	 */
	private static IFacebook impl;
	
	/**
	 * impl is assigned before nativeInitFB, so wrappers reached during or after native
	 * initialisation forward to fb instead of returning defaults. Passing null puts the facade
	 * back into its do-nothing state, but nativeInitFB is still called.
	 */
	public static void init(IFacebook fb) {
		  impl = fb;
		  nativeInitFB();
	}

    public static boolean opening() {
    	if ( impl != null )
    		return impl.opening();
    	return false;
    }
	
    public static void resetOpening() {
    	if ( impl != null )
    		impl.resetOpening();
    }
    
	public static void login() {
		if ( impl != null )
		impl.login();
	}
	public static void logout() {
		if ( impl != null )
		impl.logout();
	}
	/**
	 * With no implementation, the user is reported as logged out.
	 */
	public static boolean loggedIn() {
		if ( impl != null )
		return impl.loggedIn();
		return false;
	}

	/**
	 * Returns an empty string when no implementation is set. Once one is set, its return value is
	 * passed through as is. getUsername and getToken follow the same rule.
	 */
	public static String getUserId() {
		if ( impl != null )
		return impl.getUserId();
		return "";
	}

	public static String getUsername() {
		if ( impl != null )
		return impl.getUsername();
		return "";
	}

	public static String getToken() {
		if ( impl != null )
		return impl.getToken();
		return "";
	}

	public static void requestFriends(int status) {
		if ( impl != null )
		impl.requestFriends(status);
	}
	
	public static void request(String oid, String title, String mes) {
		if ( impl != null )
		impl.request(oid,title,mes);
	}
	
	public static void getPublishPermission() {
		if ( impl != null )
		impl.getPublishPermission();
	}
	
	public static void postOnWall(String pid, String longlink, String title, String description) {
		if ( impl != null )
		impl.postOnWall(pid, longlink, title, description);
	}
	
	public static void postToOpenGraph(String type, String action, String itemUrl) {
		if ( impl != null )
		impl.postToOpenGraph(type, action, itemUrl);
	}
	
	public static void getAllLikes() {
		if ( impl != null )
		impl.getAllLikes();
	}
	
	/**
	 * The three like-request wrappers pass status and token unchanged. The native like callbacks
	 * declared below take the same status and token parameters.
	 */
	public static void addCityLikesRequest(int status, final int token, String limit) {
		if ( impl != null )
		impl.addCityLikesRequest(status, token, limit);
	}
	
	public static void addLikesOpenGraphIdRequest(int status, final String objectId, String ogType) {
		if ( impl != null )
		impl.addLikesOpenGraphIdRequest(status, objectId, ogType);
	}
	
	public static void addMyLikedCitiesRequest(int status, final int token, String limit) {
		if ( impl != null )
		impl.addMyLikedCitiesRequest(status, token, limit);
	}
	
	public static void executeLikesBatchRequest() {
		if ( impl != null )
		impl.executeLikesBatchRequest();
	}
	
    public static boolean hasPublishPermissions() {
        if ( impl != null )
        return impl.hasPublishPermissions();
        return false;
    }
    
    public static boolean canReadFriends() {
        if ( impl != null )
        return impl.canReadFriends();
        return false;
    }
    
	public static void logIAP(SylarixBilling.PurchaseDetails details) {
        if ( impl != null )
        impl.logIAP(details);
	}
	
	/**
	 * When url is empty, falls back to the Graph API picture address for uid at normal size. url
	 * must not be null, because isEmpty is called on it. A malformed URL is logged and no download
	 * is queued. Otherwise Util.downloadFriendImage receives uid together with the parsed URL.
	 */
	public static void queueImage(String uid, String url) {
		try {
			String defaultUrl = new String( "https://graph.facebook.com/" + uid + "/picture?type=normal" );
			if ( url.isEmpty() )
				url = defaultUrl;
			  
			Util.downloadFriendImage( uid, new URL( url ) );
		} 
		catch ( MalformedURLException ex ) {
			Log.e("SylarixFacebook", ex.toString()); 
		}
	}
	
	/**
	 * Implemented in native code. Within this class only nativeInitFB is called, from init.
	 */
	public static native void nativeStatusCallback(boolean loggedIn);
    public static native void nativeRequestUserCallback(boolean successful); 
    public static native void nativeRequestFriendsCallback(boolean status,boolean available,boolean cached,String res);
    public static native void nativeRequestLikesOpenGraphIdCallback(int status, boolean liked);
    public static native void nativeRequestCityLikesCallback(int status, final int token, boolean liked, String limit);
    public static native void nativeRequestMyLikedCitiesCallback(int status, final int token, boolean liked, String limit);
    public static native void nativeGetAllLikesCallback(boolean liked, String limit);
    public static native void nativeInitFB();
    public static native void nativeInvitedFbFriends();
    public static native void nativeTrackPurchaseGoogle(String skuInfo, String signature);
	
    public static void logEvent(String eventName){
        if ( impl != null )
        impl.logEvent(eventName);
    }

    public static void logEventAchievedLevel(int level){
        if ( impl != null )
        impl.logEventAchievedLevel(level);
    }

    public static void logEventInitiatedCheckout(){
        if ( impl != null )
        impl.logEventInitiatedCheckout();
    }
	/**
	 * The currency code and integer value reach the implementation unchanged, with no conversion
	 * here.
	 */
	public static void logEvent(String eventName, String currencyCode, int valueAtCents) {
        if ( impl != null )
        impl.logEvent(eventName, currencyCode, valueAtCents);
	}

    public static void logEventAchievement(String achievementId){
        if ( impl != null )
        impl.logEventAchievement(achievementId);
    }
        
    /**
     * The argument is named eventName here, but it fills the interface's eventId parameter
     * unchanged.
     */
    public static void deletePendingEvent(String eventName){
        if ( impl != null )
        impl.deletePendingEvent(eventName);
    }
        
	public static void fbLogEventLogin() {
        if ( impl != null )
        impl.fbLogEventLogin(); 
	}

}
