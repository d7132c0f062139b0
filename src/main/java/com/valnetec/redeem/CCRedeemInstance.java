/*
 * Checks redeem codes against a server through a process-wide singleton. init stores the app id,
 * channel, secret and user id, and redeemWithCode needs the context, app id and channel. Each
 * code's state is kept in SharedPreferences. A code is marked locked, then a background thread
 * calls the server and checks the response signature against mSecret and mTimeStamp. The result is
 * posted to a RedeemHandler on the caller's looper, or the main looper if the caller has none.
 * mCallback holds the callback from the most recent call, and the handler reads it only when a
 * message is delivered.
 */
package com.valnetec.redeem;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.valnetec.redeem.CCRedeem.Callback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class CCRedeemInstance {
	private static final String TAG = "CCRedeem";
	private static final String REDEEM_CODE_PERFERENCE = "RedeemCode";
	/**
	 * genURL uses the system property redeem.serverUrl in place of this base when that property is
	 * set.
	 */
	private static final String SERVER_URL = "http://redeem.example/exchangecodeValidation/?";
	
	/**
	 * Per-code values stored under the code string; a code with no entry reads as STATUS_UNUSED.
	 */
	private static final int STATUS_UNUSED = 1;
	private static final int STATUS_LOCKED = 2;
	private static final int STATUS_USED = 3;
	
	private static final String INFO_KEY_STATUS = "status";
	private static final String INFO_KEY_INFO = "info";
	private static final String INFO_KEY_SIGN = "sign";
	
	private static CCRedeemInstance mInstance;
	
	private String mAppId = null;
	private String mChannel = null;
	private String mSecret = null;
	private String mUserId = null;
	private Callback mCallback = null;
	private Context mContext = null;
	/**
	 * Rewritten by every genURL call; the signature check on the worker thread reads whatever
	 * value it holds at that moment.
	 */
	private String mTimeStamp = null;
	
	private CCRedeemInstance(){};
	
	/**
	 * Creates the instance lazily; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized CCRedeemInstance getInstance() {
		if (mInstance == null) {
			mInstance = new CCRedeemInstance();
		}
		return mInstance;
	}
	
	/**
	 * Values are stored without checks; a user id that is null or shorter than 5 characters is
	 * replaced later in genURL.
	 */
	public void init(Context context, String appId, String channel, String secret, String userId) {
		mContext = context;
		mAppId = appId;
		mChannel = channel;
		mSecret = secret;
		mUserId = userId;
	}
	
	public void redeemWithCode(String code, Callback callback) {
		if (mContext == null || TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mChannel)) {
			if (callback != null) {
				callback.redeemFailed(Callback.ERROR_CODE_NOT_INIT, "redeem not init");
			}
			Log.e(TAG, "redeem not init");
			return;
		}
		
		// From here on, callback is used without a null check, so the caller must pass a non-null
		// one.
		mCallback = callback;
		if (TextUtils.isEmpty(code)) {
			mCallback.redeemFailed(Callback.ERROR_CODE_INVALID, "The code is invalid");
			Log.e(TAG, "The code is invalid");
			return;
		}

		int status = getCodeStatus(code);
		// Codes already marked used fail locally, with no network call.
		if (status == STATUS_USED) {
			mCallback.redeemFailed(Callback.ERROR_CODE_USED, "The code has been used");
			Log.i(TAG, "Redeem code has been used!");
			return;
		}
		
		// A code left locked by an earlier attempt is sent again, with status "locked" in place of
		// "unused".
		if (status == STATUS_UNUSED || status == STATUS_LOCKED) {
			execRedeemCode(code, status);
		}
	}
	
	private void execRedeemCode(final String code, final int status) {
		// The lock is written before the request, so a repeated attempt reads locked and reports
		// that status to the server.
		setCodeStatus(code, STATUS_LOCKED);
        
        // The handler is bound to this looper, so the callback runs on the calling thread when
        // that thread has a looper.
        Looper looper = Looper.myLooper();
        if (looper == null) {
        	looper = Looper.getMainLooper();
        }
        
        final RedeemHandler handler = new RedeemHandler(looper);
        final String url = genURL(code, status);
        new Thread() {
			public void run() {
				try {
					// On a network or read error this can return "", a status message or null.
					// getStringFromData then yields "", which falls through to the unknown-error
					// message.
					String dataStr = connectToURL(url);
                    String serverStatus = getStringFromData(dataStr, INFO_KEY_STATUS);
                    String info = getStringFromData(dataStr, INFO_KEY_INFO);
                    if (serverStatus.equals("ok")) {
                        String sign = getStringFromData(dataStr, INFO_KEY_SIGN);
                        // The expected server sign is the signWithText hash of "info,timestamp",
                        // using the timestamp that genURL stored.
                        String mySign = String.format("%s,%s", info, mTimeStamp);
                        mySign = signWithText(mySign, mSecret);
                        if (mySign.equals(sign)) {
                            try {
                            	// What=1 means success; handleMessage treats every non-zero value
                            	// as success.
                            	Message msg = handler.obtainMessage(1);
                            	msg.obj = info;
                    			handler.sendMessage(msg);
                    			// After a verified success, the code is stored as used and the
                    			// server receives a second request with status "used"; its
                    			// response is not read.
                    			setCodeStatus(code, STATUS_USED);
                    			connectToURL(genURL(code, STATUS_USED));
                            } catch (Exception err) {
                                err.printStackTrace();
                                Message msg = handler.obtainMessage(0);
                                msg.arg1 = Callback.ERROR_CODE_DATA_FORMAT_ERROR;
                                msg.obj = "Data format error";
                    			handler.sendMessage(msg);
                            }
                        } else {
                        	Message msg = handler.obtainMessage(0);
                        	msg.arg1 = Callback.ERROR_CODE_SIGN_CHECK_FAILED;
                        	msg.obj = "Redeem sign check failed!";
                			handler.sendMessage(msg);
                        }
                    } else {
                    	Message msg = handler.obtainMessage(0);
                        // Storing used here makes later calls for this code fail locally.
                        if (serverStatus.equals("code used")) {
                            setCodeStatus(code, STATUS_USED);
                        	msg.arg1 = Callback.ERROR_CODE_USED;
                        	msg.obj = "Redeem code has been used!";
                        } else {
                        	msg.arg1 = Callback.ERROR_CODE_UNKNOWN;
                        	msg.obj = "Redeem unkonwn error occured!";
                        }
            			handler.sendMessage(msg);
                    }
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
		}.start();
	}
	
	private int getCodeStatus(String code) {
		int status = STATUS_UNUSED;
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(REDEEM_CODE_PERFERENCE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
        	status = sharedPreferences.getInt(code, STATUS_UNUSED);
        }
        return status;
	}
	
	private void setCodeStatus(String code, int status) {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(REDEEM_CODE_PERFERENCE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
	    	editor.putInt(code, status);
	    	// commit writes synchronously; it runs on the caller's thread for the lock and on the
	    	// worker thread for used.
	    	editor.commit();
        }
	}
	
	/**
	 * The sign text is "code,timestamp,channel,appId,uid,status", for example
	 * "AB12,<ms>,ch,app,<uid>,locked". It is hashed with signWithText and sent next to the same
	 * values. Code, channel, app id and uid are URI-encoded; timestamp, status and sign are sent
	 * as they are.
	 */
	private String genURL(String code, int status) {
		String statusStr = getStatusStr(status);
		String timeStamp = getTimeStamp();
        String canal = mChannel;
        String appId = mAppId;
        String uid = mUserId;
        // For example, a user id of "1234" is replaced by the device-based uid, while "12345" is
        // kept.
        if (uid == null || uid.length() < 5) { // 传入userid不存在或者userid不合法
        	uid = CCRedeemUtils.getUid(mContext);
        }
        String sign = String.format("%s,%s,%s,%s,%s,%s", code, timeStamp, canal, appId, uid, statusStr);
        sign = signWithText(sign, mSecret);
        return System.getProperty("redeem.serverUrl", SERVER_URL) + String.format("code=%s&timestamp=%s&canal=%s&appid=%s&uid=%s&status=%s&sign=%s&server=0",
                                                Uri.encode(code), timeStamp, Uri.encode(canal), Uri.encode(appId), Uri.encode(uid), statusStr, sign);
	}
	
	private String getTimeStamp() {
		long time = System.currentTimeMillis();
        // Side effect: the value is kept for the response signature check in execRedeemCode.
        mTimeStamp = String.format("%d", time);
        return mTimeStamp;
	}
	
	/**
	 * Folds the text into a number from the last character to the first, then returns the MD5 hex
	 * of that number's decimal form followed by the secret. For "A" (65): hash = 65 + (65 << 14) =
	 * 1065025. That is below bit 21, so nothing is folded, and the result is md5("1065025" +
	 * secret). Empty or null text returns "".
	 */
	private String signWithText(String text,String secret) {
        if (text == null || text.length() == 0) {
            return "";
        }
        long hash = 0;
        for (int i = text.length() - 1; i >= 0; --i) {
            long charCode = text.charAt(i);
            // The shift is masked to 28 bits, but the added terms can carry past that; the long
            // type holds the sum.
            hash = ((hash << 6) & 0xfffffff) + charCode + (charCode << 14);
            // Bits 21 to 27 are XORed back into the low bits.
            long point = hash & 0xfe00000;
            if (point != 0) {
                hash ^= (point >> 21);
            }
        }
        return CCRedeemUtils.getMd5(hash + secret);
    }
	
	private String connectToURL(String urlStr) {
		String response = "";
		try {
			URL url = new URL(urlStr);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// Connect timeout is 15 s and read timeout 30 s; only the first line of the body is
			// returned.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
            response = connection.getResponseMessage();
            connection.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            response = reader.readLine();
		} catch (Exception err) {
			err.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Returns "" when the data is null, is not JSON or lacks the key.
	 */
	private String getStringFromData(String dataStr,String key) {
		String value = "";
		try {	
			JSONObject dataObj = new JSONObject(dataStr);
			value = dataObj.getString(key);
		} catch (Exception err) {
			err.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Any value other than the three statuses maps to "".
	 */
	private String getStatusStr(int status) {
		String statusStr = "";
		switch (status) {
		case STATUS_UNUSED:
			statusStr = "unused";
			break;
		case STATUS_LOCKED:
			statusStr = "locked";
			break;
		case STATUS_USED:
			statusStr = "used";
			break;
		default:
			break;
		}
		return statusStr;
	}
	
	public class RedeemHandler extends Handler {
		public RedeemHandler(Looper loop) {
			super(loop);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (mCallback != null) {
				// What 0 carries the error code in arg1 and the message in obj; other values carry
				// the info string in obj.
				if (msg.what == 0) {
					mCallback.redeemFailed(msg.arg1, String.valueOf(msg.obj));
				} else {
					mCallback.redeemSuccess(String.valueOf(msg.obj));
				}
			}
		}
	}
}
