package com.valnetec.analyse;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects device attributes into one JSON object under numeric string keys. It is built on first
 * use and cached for the process, and the getters rebuild it only while it is null. AppInfo.init
 * must have set the context.
 */
public class DeviceInfo {
    private static JSONObject deviceInfo = null;

    public static JSONObject getDeviceInfo() throws JSONException {
        if (deviceInfo == null) {
            buildDeviceInfo(AppInfo.getContext());
        }
        return deviceInfo;
    }

    public static String getCkid() {
        try {
            if (deviceInfo == null) {
                buildDeviceInfo(AppInfo.getContext());
            }
            // A missing key makes getString throw, which is caught and returned as "".
            return deviceInfo.getString("4");
        } catch (JSONException e) {
            AnalyseLog.debug("get ckid error " + e.getMessage());
            return "";
        }
    }

    public static String getDeviceId2() {
        try {
            if (deviceInfo == null) {
                buildDeviceInfo(AppInfo.getContext());
            }
            return deviceInfo.getString("47");
        } catch (JSONException e) {
            AnalyseLog.debug("get deviceId error " + e.getMessage());
            return "";
        }
    }

    /**
     * The field is replaced before it is filled. If a put throws part-way, the partly filled
     * object stays cached and is not rebuilt.
     */
    private static void buildDeviceInfo(Context context) throws JSONException {

        deviceInfo = new JSONObject();

        // Empty string will be used if any info is not available
        // model
        String model = Build.MODEL;
        deviceInfo.put("12", nullToEmpty(model));

        // manufaturer
        String oem = Build.MANUFACTURER;
        deviceInfo.put("50", nullToEmpty(oem));

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = "";
        String imsi = "";
        // Both identifiers are read only when READ_PHONE_STATE is granted. If either call throws,
        // the value read before the exception is kept and the rest stay "". A null result is
        // stored as "" by nullToEmpty.
        if (AppInfo.hasPermission(Manifest.permission.READ_PHONE_STATE) && tm != null) {
            try {
                imei = tm.getDeviceId();
                imsi = tm.getSubscriberId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        deviceInfo.put("21", nullToEmpty(imei));
        deviceInfo.put("26", nullToEmpty(imsi));

        // os
        String os = "Android";
        deviceInfo.put("11", os);

        String osVersion = Build.VERSION.RELEASE;
        deviceInfo.put("10", nullToEmpty(osVersion));

        // androidid
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceInfo.put("54", nullToEmpty(androidId));

        // root
        String isRoot = "false";
        if (isRooted()) {
            isRoot = "true";
        }
        deviceInfo.put("51", isRoot);

        // mac
        String mac = getMacAddress(context);
        deviceInfo.put("19", nullToEmpty(mac));

        // language
        String language = Locale.getDefault().getLanguage();
        deviceInfo.put("15", nullToEmpty(language));

        // country
        String localCountry = Locale.getDefault().getCountry();
        deviceInfo.put("14", nullToEmpty(localCountry));

        // UID
        String ckid = getUniqueId(context);
        deviceInfo.put("4", nullToEmpty(ckid));
        // UID2
        DeviceIdentifier identifier = new DeviceIdentifier();
        String uid = identifier.getUid(context);
        deviceInfo.put("47", nullToEmpty(uid));

        Activity activity = AppInfo.getActivity();
        // Screen size and density keys appear only when init was given an Activity.
        if (activity != null) {
            // 记录屏幕宽高
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            deviceInfo.put("13", screenWidth + "," + screenHeight);
            deviceInfo.put("58", String.valueOf(metrics.densityDpi));
            deviceInfo.put("59", String.valueOf(metrics.density));
        }

        // 运营商
        int operator = 0;
        // The code stays 0 unless the SIM is ready and the IMSI starts with one of the listed
        // prefixes, which map to 1, 2 and 3.
        if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            if (imsi != null) {
                if (imsi.startsWith("46002") || imsi.startsWith("46000") || imsi.startsWith("46007")) {
                    operator = 1;
                } else if (imsi.startsWith("46001")) {
                    operator = 2;
                } else if (imsi.startsWith("46003")) {
                    operator = 3;
                }
            }
        }
        deviceInfo.put("16", String.valueOf(operator));

        // Derived from the phone radio type, not from the current data connection.
        String networkType = getNetworkType(context);
        deviceInfo.put("53", networkType);

        // 记录浏览器user agent
        deviceInfo.put("63", getUserAgent(context));

        // 记录定位信息
        if (AppInfo.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
            AppInfo.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Cell location needs both location permissions. Any exception, including a failed
            // cast, is swallowed, and keys 60 and 61 are then left out.
            try {
                if ("GSM" == networkType) {
                    GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
                    if (location != null) {
                        deviceInfo.put("60", String.valueOf(location.getCid()));
                        deviceInfo.put("61", String.valueOf(location.getLac()));
                    }
                } else if ("CDMA" == networkType) {
                    CdmaCellLocation location = (CdmaCellLocation) tm.getCellLocation();
                    if (location != null) {
                        deviceInfo.put("60", String.valueOf(location.getBaseStationId()));
                        deviceInfo.put("61", String.valueOf(location.getNetworkId()));
                    }
                }
            } catch (Exception e) {}
        }

        // 记录sim的国家代号
        if (imsi != null && imsi.length() != 0) {
            // Keeps the first three characters of the IMSI; for example, "123456789" gives "123".
            String mcc = imsi.substring(0, 3);
            deviceInfo.put("62", mcc);
        }

        AnalyseLog.debug("device info is " + deviceInfo.toString());
    }

    private static String nullToEmpty(String value) {
        if (value == null)
            return "";
        return value;
    }

    /**
     * Colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". A null or empty address
     * gives "".
     */
    private static String getMacAddress(Context ctx) {
        if (ctx == null)
            return null;
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macStr = wifiInfo.getMacAddress();
        if ("".equals(macStr) || macStr == null)
            return "";
        return macStr.replace(":", "");
    }

    /**
     * GSM and CDMA phone types map to names; any other type is returned as its integer constant in
     * text form.
     */
    private static String getNetworkType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tm.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_GSM)
            return "GSM";
        else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA)
            return "CDMA";
        return String.valueOf(phoneType);
    }

    /**
     * A WebView is created only to read its default user agent string.
     */
    private static String getUserAgent(Context context) {
        WebView view = new WebView(context);
        view.layout(0, 0, 0, 0);
        WebSettings settings = view.getSettings();
        String userAgent = settings.getUserAgentString();
        view.destroy();

        return userAgent;
    }

    /**
     * Looks only for an su binary at two fixed paths. Any exception during the check counts as not
     * rooted.
     */
    private static boolean isRooted() {
        try {
            if (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            AnalyseLog.debug("Get root status error:" + e.getMessage());
            return false;
        }
    }

    /**
     * Each fallback is used only when the previous step gave null or "". The order is ANDROID_ID,
     * then the device ID (with READ_PHONE_STATE), then the Wi-Fi MAC, then Build.SERIAL on API 9
     * and above. Otherwise a generated value is stored in shared preferences so it stays the same
     * across launches.
     */
    @SuppressLint("NewApi")
    private static String getUniqueId(Context context) {
        String uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uniqueId == null || "".equals(uniqueId)) {
            if (AppInfo.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                uniqueId = tm.getDeviceId();
            }

            if (uniqueId == null || "".equals(uniqueId)) {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wm.getConnectionInfo();
                uniqueId = info.getMacAddress();

                if (uniqueId == null || "".equals(uniqueId)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        uniqueId = Build.SERIAL;
                    } else
                    {
                        // The generated id is "EMULATOR" plus 32 characters. (int)(random*100) is
                        // 0..99, and taking it %30 gives 0..29, so only the first 30 characters of
                        // the alphabet string occur. Indexes 0..9 are slightly more likely.
                        int count = 32;
                        StringBuffer sb = new StringBuffer();
                        sb.append("EMULATOR");
                        SharedPreferences pref = context.getSharedPreferences("Joy", Context.MODE_PRIVATE);
                        uniqueId = pref.getString("ckid", null);
                        if (uniqueId == null || uniqueId.equals("")) {
                            for (int i = 0; i < count; i++)
                                sb.append("1234567890abcdefghijklmnopqrstuvw".charAt(
                                        (int) (Math.random() * 100) % (30)));
                            uniqueId = sb.toString();
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("ckid", uniqueId);
                            editor.commit();
                        }
                    }
                }
            }
        }

        return uniqueId;
    }
}
