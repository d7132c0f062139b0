/*
 * Supplies the device-based uid that genURL uses when no usable user id was given, plus the MD5
 * hex helper used by signWithText. getUid tries the telephony device id, then Build.SERIAL, then a
 * random id saved in SharedPreferences. It caches the result in the static mDeviceId, so later
 * calls skip every lookup.
 */
package com.valnetec.redeem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.MessageDigest;

class CCRedeemUtils {
	private static final String PREF_EMULATOR_DEVICE_ID = "emulatorDeviceId";
	private static final String AUC_PREFERENCE = "HStjcPrefrences";
	/**
	 * Once non-null, this value is returned for the rest of the process.
	 */
	private static String mDeviceId = null;
	
	@SuppressLint("NewApi")
	public static String getUid(Context context) {
		if (mDeviceId != null) {
			return mDeviceId;
		}
		
		try {
			TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null) {
				mDeviceId = manager.getDeviceId();
			}
			
			boolean isEmulator = false;
			// Null, empty and the placeholder values listed here count as no id.
			if (mDeviceId == null || mDeviceId.length() == 0 || mDeviceId.equals("000000000000000") || mDeviceId.equals("0")) {
				isEmulator = true;
			} else {
				mDeviceId = mDeviceId.toLowerCase();
			}
			
			// The serial fallback is tried only on API 9 (GINGERBREAD) and later.
			if (isEmulator && Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
				mDeviceId = Build.SERIAL;
				if (mDeviceId == null || mDeviceId.length() == 0 || mDeviceId.equals("000000000000000") || mDeviceId.equals("0") || mDeviceId.equals("unknown")) {
					isEmulator = true;
				} else {
					mDeviceId = mDeviceId.toLowerCase();
					isEmulator = false;
				}
			}
			
			if (isEmulator) {
				// 无可用设备标识时生成并保存一个随机id
				SharedPreferences preferences = context.getSharedPreferences(AUC_PREFERENCE, Context.MODE_PRIVATE);
				// The generated id is "emulator" followed by 32 characters, all lowercase. Each
				// position is (int)(random*100) % 30, so only the first 30 alphabet characters can
				// appear; random 0.457 gives 45 % 30 = 15, which is 'f'.
				StringBuffer buf = new StringBuffer();
				buf.append("EMULATOR");
				
				// A saved id is reused, so the fallback stays the same across restarts.
				String savedId = preferences.getString(PREF_EMULATOR_DEVICE_ID , null);
				if(savedId == null || savedId.equals("")){
					String alphabet = "1234567890abcdefghijklmnopqrstuvw";
					int end = 32;
					for(int i = 0; i < end; i++){
						double random = Math.random();
						int pos = (int) (random * 100) % 30;
						buf.append(alphabet.charAt(pos));
					}
					mDeviceId = buf.toString().toLowerCase();
					
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(PREF_EMULATOR_DEVICE_ID, mDeviceId);
					editor.commit();
				} else {
					mDeviceId = savedId;
				}
			} 
		} catch (Exception e) {
			// On any exception the cache is reset to null, so the next call retries every lookup.
			mDeviceId = null;
		}
		
		return mDeviceId;
	}
	
	/**
	 * Returns 32 lowercase hex characters, or "" for null or empty text; the bytes use the
	 * platform default charset.
	 */
	public static String getMd5(String text) {
		if (TextUtils.isEmpty(text)) {
			return "";
		}
		
		char arrayHexDigits[] = { '0', '1', '2', '3', '4', '5',  
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		
		String value = "";  
	      
		try {  
			byte[] bytes = text.getBytes();  
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");  
			messageDigest.update(bytes);  
			byte[] digest = messageDigest.digest();  
			int j = digest.length;  
			char hex[] = new char[j * 2];  
			int k = 0;  
			for (int i = 0; i < j; i++) {  
				byte b = digest[i];  
				// >>> acts on the sign-extended int, and & 0xf keeps the right nibble: byte 0xAB
				// (-85) becomes 0xFFFFFFAB, and >>> 4 then & 0xf gives 0xA, which is 'a'.
				hex[k++] = arrayHexDigits[b >>> 4 & 0xf];  
				hex[k++] = arrayHexDigits[b & 0xf];  
			}  
			value = new String(hex);  
		} catch (Exception e) {  
			e.printStackTrace();  
		}
		
		return value;  
	}
}
