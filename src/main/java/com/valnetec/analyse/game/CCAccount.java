/*
 * Holds one game account's identity fields and turns them into a JSONObject with numeric string
 * keys. The object is cached and rebuilt only after a setter has marked it dirty. The static
 * helpers store an account in CCAnalyse and record a "login" or "logout" event through the local
 * analyser. The setters and getAccountInfo are synchronized on the instance, so a rebuild never
 * interleaves with a field change.
 */
package com.valnetec.analyse.game;

import com.valnetec.CCAnalyse;
import com.valnetec.analyse.AnalyseLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏账号信息
 */
public class CCAccount {
	/**
	 * These type strings are passed to setAccountType by callers; nothing in this class checks a
	 * type against them.
	 */
	public static final String ACCOUNT_TYPE_REGISTED = "REGISTERED";
	public static final String ACCOUNT_TYPE_ANONYMOUS = "ANONYMOUS";
	public static final String ACCOUNT_TYPE_SINA_WEIBO = "SINA_WEIBO";
	public static final String ACCOUNT_TYPE_QQ = "TypeQQ";
	public static final String ACCOUNT_TYPE_TENCENT_WEIBO = "TENCENT_WEIBO";
	public static final String ACCOUNT_TYPE_TYPE1 = "TypeTYPE1";
	public static final String ACCOUNT_TYPE_TYPE2 = "TypeTYPE2";
	public static final String ACCOUNT_TYPE_TYPE3 = "TypeTYPE3";
	public static final String ACCOUNT_TYPE_TYPE4 = "TypeTYPE4";
	public static final String ACCOUNT_TYPE_TYPE5 = "TypeTYPE5";
	private String mAccount = "";
	private String mName = "";
	private String mGameServer = "";
	private int mLevel = 0;
	private String mType = "";
	/**
	 * Starts true so the first getAccountInfo call builds the object; every setter sets it again.
	 */
	private boolean mDirty = true;
	private JSONObject mAccountInfo = null;
	
	public static CCAccount createAccount(String account) {
		return new CCAccount(account);
	}
	
	/**
	 * A null account stores nothing and records no login event.
	 */
	public static void accountLogin(CCAccount account) {
		if (account == null) {
			return;
		}
		
		CCAnalyse.setAccount(account);
		
		CCAnalyse.getLocalAnalyser().recordEvent("login", true);
	}
	
	/**
	 * Does nothing unless an account is set, so a second logout in a row records no second event.
	 */
	public static void accountLogout() {
		CCAccount account = CCAnalyse.getAccount();
		if (account != null) {
			CCAnalyse.getLocalAnalyser().recordEvent("logout", true);
			CCAnalyse.setAccount(null);
		}
	}
	
	protected CCAccount(String account) {
		mAccount = account;
	}
	
	public synchronized void setName(String name) {
		mName = name;
		mDirty = true;
	}
	
	public synchronized void setGameServer(String gameServer) {
		mGameServer = gameServer;
		mDirty = true;
	}
	
	public synchronized void setLevel(int level) {
		mLevel = level;
		mDirty = true;
	}
	
	public synchronized void setAccountType(String type) {
		mType = type;
		mDirty = true;
	}
	
	/**
	 * Returns the same cached instance until a setter runs. For example, account "a b" with level
	 * 3 gives "28":"a+b" and "31":"3", because URLEncoder turns spaces into '+' and the level is
	 * stored as a string.
	 */
	public synchronized JSONObject getAccountInfo() {
		if (mDirty) {
			// The flag is cleared before the build, so if an exception is caught below, the partly
			// filled object stays cached until the next setter.
			mDirty = false;
			mAccountInfo = new JSONObject();
			try {
				mAccountInfo.put("28", URLEncoder.encode(mAccount, "UTF-8")); // ACCOUNT_ID
				// The type is the only value here that is not URL-encoded.
				mAccountInfo.put("29", mType); // ACCOUNT_TYPE
				mAccountInfo.put("30", URLEncoder.encode(mName, "UTF-8")); // ACCOUNT_NAME
				mAccountInfo.put("31", String.valueOf(mLevel)); // ACCOUNT_LEVEL
				mAccountInfo.put("34", URLEncoder.encode(mGameServer, "UTF-8")); // ACCOUNT_SERVER
			} catch (JSONException e) {
				AnalyseLog.log("failed to put account info " + e.getMessage());
			} catch (UnsupportedEncodingException e) {
				AnalyseLog.log("failed to put account info 2 " + e.getMessage());
			}
		}
		return mAccountInfo;
	}
}
