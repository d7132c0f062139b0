/*
 * Produces a device id that stays stable across runs by storing it twice: as a JSON record in
 * private shared preferences, and as a file named by CACHE_FILE_NAME in public external folders,
 * or in the app cache dir when external storage is not mounted. getUid reads both stores and
 * collects the current android id, IMEI and Wi-Fi MAC. It then reuses a cached id whose record
 * still matches at least one of those values, or generates a new one. Whichever store is missing
 * or stale is rewritten so both hold the same id. The result is kept in a static field, so later
 * calls in the same process return it without touching storage.
 */
package com.valnetec.analyse;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdentifier
{
    private static final String KEY_IMEI = "imei";

    private static final String KEY_ANID = "anid";

    private static final String KEY_MAC = "mac";

    private static final String KEY_UNIQID = "uniqid";

    private static final String KEY_TIME = "time";

    private static final String KEY_UID = "cocouid";

    private static final String TAG = DeviceIdentifier.class.getName();

    private static final String PREF_NAME = "coco_pref";

    private static final String CACHE_FILE_NAME = "/clog";

    /**
     * Opened lazily by readPrefUid or saveToPrefs; it belongs to each instance, unlike the static
     * id fields below.
     */
    private SharedPreferences prefs = null;

    /**
     * Each of these folders receives a copy of the file; reading checks them in this order and
     * stops at the first one with content.
     */
    private String[] dirNames = new String[] {
        Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MUSIC
    };

    /**
     * Static, so the resolved id is shared by every instance for the life of the process; the
     * three statics below hold the device values that buildCacheJson and the match checks read.
     */
    private static String uid = null;

    private static String androidId = null;

    private static String imei = null;

    private static String mac = null;

    public String getUid(Context context)
    {
        // Once any branch below has set a non-empty uid, no storage or system service is touched
        // again.
        if (!TextUtils.isEmpty(uid))
        {
            return uid;
        }

        String prefCache = readPrefUid(context);

        String fileCache = readFileUid(context);

        // These are read before branching because parseCachedUid, resolveConflict and
        // buildCacheJson all compare or store these statics.
        androidId = getAndroidId(context);

        imei = getImei(context);

        mac = getMac(context);

        // Four cases follow: neither store has data, only the file has data, only prefs have data,
        // or both do.
        if (TextUtils.isEmpty(prefCache) && TextUtils.isEmpty(fileCache))
        {
            uid = generateUuid(androidId, imei);
            String cacheData = buildCacheJson();

            if (!TextUtils.isEmpty(cacheData))
            {
                saveToPrefs(context, cacheData);
                saveToFiles(context, cacheData);
            }
        }
        else if (TextUtils.isEmpty(prefCache))
        {
            String cacheUid = parseCachedUid(fileCache);

            if (!TextUtils.isEmpty(cacheUid))
            {
                uid = cacheUid;
                // The file record is accepted, so prefs get a fresh record that carries the reused
                // id, the current device values and a new timestamp; the file is left as is.
                saveToPrefs(context, buildCacheJson());
            }
            else
            {
                // The file record failed the device match or could not be parsed, so a new id
                // replaces both stores.
                uid = generateUuid(androidId, imei);
                String cacheData = buildCacheJson();
                saveToPrefs(context, cacheData);
                saveToFiles(context, cacheData);
            }
        }
        else if (TextUtils.isEmpty(fileCache))
        {
            String cacheUid = parseCachedUid(prefCache);

            if (!TextUtils.isEmpty(cacheUid))
            {
                uid = cacheUid;
                // This mirrors the branch above, with prefs supplying the id and the files
                // rewritten.
                saveToFiles(context, buildCacheJson());
            }
            else
            {
                uid = generateUuid(androidId, imei);
                String cacheData = buildCacheJson();
                saveToPrefs(context, cacheData);
                saveToFiles(context, cacheData);
            }
        }
        else
        {
            resolveConflict(context, fileCache, prefCache);
        }

        return uid;
    }

    /**
     * Serializes the current statics plus the current time, which resolveConflict later compares
     * to prefer the older record. On a JSON error it returns an empty string, which saveToPrefs
     * ignores.
     */
    private String buildCacheJson()
    {
        long currentTime = System.currentTimeMillis();
        try
        {
            JSONObject json = new JSONObject();
            json.put(KEY_ANID, androidId);
            json.put(KEY_IMEI, imei);
            json.put(KEY_UNIQID, uid);
            json.put(KEY_MAC, mac);
            json.put(KEY_TIME, currentTime);

            return json.toString();
        }
        catch (JSONException e)
        {
            Log.d(TAG, "compose json string error:"
                    + ((e.getMessage() != null) ? e.getMessage() : ""));

            return "";
        }
    }

    /**
     * Returns the cached id only if the record matches this device on at least one of android id,
     * IMEI or MAC. A record that matches but has no id, fails to parse, or matches nothing yields
     * an empty string. Example: a record whose MAC equals the current MAC but whose android id
     * differs is still accepted.
     */
    private String parseCachedUid(String rawCache)
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject(rawCache);
            String anid = json.optString(KEY_ANID, "");
            String cachedImei = json.optString(KEY_IMEI, "");
            String cachedMac = json.optString(KEY_MAC, "");
            String uniqid = json.optString(KEY_UNIQID, "");

            if (anid.equals(androidId) || cachedImei.equals(imei)
                    || cachedMac.equals(mac))
            {
                if (!TextUtils.isEmpty(uniqid))
                {
                    return uniqid;
                }
            }
            else
            {
                return "";
            }
        }
        catch (JSONException e)
        {
            Log.d(TAG, "cache data can not be changed to invalid json, error:"
                    + ((e.getMessage() != null) ? e.getMessage() : ""));
        }

        return "";
    }

    // picks the cached id that still matches this device, the older one if both match
    private void resolveConflict(Context context, String fileCache, String prefCache)
    {
        try
        {
            JSONObject fileJson = new JSONObject(fileCache);
            JSONObject prefJson = new JSONObject(prefCache);

            String fileUid = fileJson.optString(KEY_UNIQID, "");
            String prefUid = prefJson.optString(KEY_UNIQID, "");

            // Identical ids need no rewrite, since both stores already agree on the id.
            if (fileUid.equals(prefUid))
            {
                uid = fileUid;
            }
            else
            {
                String fileAid = fileJson.optString(KEY_ANID, "");
                String fileImei = fileJson.optString(KEY_IMEI, "");
                String fileMac = fileJson.optString(KEY_MAC, "");
                long fileTime = fileJson.optLong(KEY_TIME);

                String prefAid = prefJson.optString(KEY_ANID, "");
                String prefImei = prefJson.optString(KEY_IMEI, "");
                String prefMac = prefJson.optString(KEY_MAC, "");
                long prefTime = prefJson.optLong(KEY_TIME);

                // When both records match this device, the one with the smaller timestamp wins and
                // its raw JSON is copied unchanged over the other store. Example: a file time of
                // 1000 and a prefs time of 2000 keep the file id; equal times fall through to the
                // prefs record.
                if ((fileAid.equals(androidId) || fileImei.equals(imei)
                        || fileMac.equals(mac))
                        && (prefAid.equals(androidId) || prefImei.equals(imei)
                        || prefMac.equals(mac)))
                {
                    if (fileTime < prefTime)
                    {
                        uid = fileJson.optString(KEY_UNIQID, "");
                        saveToPrefs(context, fileCache);
                    }
                    else
                    {
                        uid = prefJson.optString(KEY_UNIQID, "");
                        saveToFiles(context, prefCache);
                    }
                }
                else if (fileAid.equals(androidId) || fileImei.equals(imei)
                        || fileMac.equals(mac))
                {
                    // Only the file record matches, so its raw JSON is copied to prefs; the next
                    // branch does the same with the roles swapped.
                    uid = fileJson.optString(KEY_UNIQID, "");
                    saveToPrefs(context, fileCache);
                }
                else if (prefAid.equals(androidId) || prefImei.equals(imei)
                        || prefMac.equals(mac))
                {
                    uid = prefJson.optString(KEY_UNIQID, "");
                    saveToFiles(context, prefCache);
                }
                else
                {
                    // Neither record matches the current device values, so both stores are
                    // replaced with a new id.
                    uid = generateUuid(androidId, imei);
                    String cacheData = buildCacheJson();
                    saveToPrefs(context, cacheData);
                    saveToFiles(context, cacheData);
                }

            }
        }
        catch (JSONException e)
        {
            Log.d(
                    TAG,
                    "compare both cache data error:"
                            + ((e.getMessage() == null) ? "" : e.getMessage()));
            // One cache is malformed: the other one's id if it matches this device, else a new one.
            uid = parseCachedUid(prefCache);
            if (TextUtils.isEmpty(uid))
                uid = parseCachedUid(fileCache);
            if (TextUtils.isEmpty(uid))
                uid = generateUuid(androidId, imei);
            // Unlike the other paths, both stores are rewritten here with a fresh timestamp even
            // when a cached id is reused.
            String cacheData = buildCacheJson();
            saveToPrefs(context, cacheData);
            saveToFiles(context, cacheData);
        }
    }

    /**
     * Returns the raw JSON record stored under KEY_UID, or an empty string if none was saved.
     */
    private String readPrefUid(Context context)
    {
        if (null == prefs)
        {
            prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }

        return prefs.getString(KEY_UID, "");
    }

    private void saveToPrefs(Context context, String cacheData)
    {
        if (TextUtils.isEmpty(cacheData))
        {
            return;
        }

        if (null == prefs)
        {
            prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_UID, cacheData);

        // commit writes synchronously, so the record is stored before getUid returns.
        editor.commit();
    }

    /**
     * When external storage is mounted only the public folders are checked, never the cache dir,
     * and the reverse holds when it is not mounted; a record written in one state is not seen in
     * the other.
     */
    private String readFileUid(Context context)
    {
        String cacheStr = "";

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            for (String dirName : dirNames)
            {
                File folder = Environment.getExternalStoragePublicDirectory(dirName);
                String path = folder.getAbsolutePath();

                File file = new File(path + CACHE_FILE_NAME);

                if (file.exists())
                {
                    cacheStr = readFile(file);
                }

                // Stops at the first folder whose file has content, so the DCIM copy takes
                // precedence over the MUSIC copy.
                if (!TextUtils.isEmpty(cacheStr))
                {
                    break;
                }
            }
        }
        else
        {
            File cacheDir = context.getCacheDir();
            String path = cacheDir.getAbsolutePath();

            File file = new File(path + CACHE_FILE_NAME);

            if (file.exists())
            {
                cacheStr = readFile(file);
            }
        }

        return cacheStr;
    }

    /**
     * Reads the file one byte at a time into memory and decodes it with the platform default
     * charset. An open or read error gives an empty string rather than null.
     */
    private String readFile(File file)
    {
        FileInputStream in = null;
        String content = null;

        try
        {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int byteRead = -1;

            while ((byteRead = in.read()) != -1)
            {
                out.write(byteRead);
            }

            content = new String(out.toByteArray());
        }
        catch (FileNotFoundException e)
        {
            Log.d(TAG, "File:" + file.getName() + " not found");
            return "";
        }
        catch (IOException e)
        {
            Log.d(TAG, "IOException:"
                    + (TextUtils.isEmpty(e.getMessage()) ? "unknow exception" : e.getMessage()));
            return "";
        }
        finally
        {
            try
            {
                if (null != in)
                {
                    in.close();
                }

            }
            catch (Exception e)
            {
                Log.d(TAG,
                        TextUtils.isEmpty(e.getMessage()) ? "unknow exception" : e.getMessage());
            }
        }

        return content;
    }

    /**
     * Writes the same record to every folder in dirNames, or to the cache dir when storage is not
     * mounted; a failure is logged for that file and does not stop the others.
     */
    private void saveToFiles(Context context, String cache)
    {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            for (String dirName : dirNames)
            {
                File folder = Environment.getExternalStoragePublicDirectory(dirName);

                writeFile(folder.getAbsolutePath(), cache);
            }
        }
        else
        {
            File cacheDir = context.getCacheDir();

            writeFile(cacheDir.getAbsolutePath(), cache);
        }
    }

    /**
     * Creates the file if needed and then overwrites it; without append, FileOutputStream
     * truncates first, so an older, longer record leaves no trailing bytes.
     */
    private void writeFile(String path, String cache)
    {
        File file = new File(path + CACHE_FILE_NAME);

        if (!file.exists())
        {
            try
            {
                file.createNewFile();
            }
            catch (IOException e1)
            {
                Log.d(TAG, "create new file failed.");
                return;
            }
        }

        FileOutputStream out = null;

        try
        {
            out = new FileOutputStream(file);

            out.write(cache.getBytes());
        }
        catch (Exception e)
        {
            Log.d(TAG, "write file failed.");
        }
        finally
        {
            try
            {
                if (null != out)
                {
                    out.close();
                }
            }
            catch (Exception e)
            {
                Log.d(TAG, "close FileOutPutStream failed.");
            }
        }
    }

    private String getAndroidId(Context context)
    {
        return Settings.System.getString(context.getContentResolver(), "android_id");
    }

    private String getImei(Context context)
    {
        // Without the phone-state permission the IMEI is an empty string rather than null.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            return "";
        }

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (null == tm)
        {
            Log.d(TAG, "get TELEPHONY_SERVICE failed.");
            return "";
        }

        return tm.getDeviceId();
    }

    private String getMac(Context context)
    {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            return "";
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String mac = "";

        if (null != info)
        {
            mac = info.getMacAddress();
        }

        // Colons are stripped, so six colon-separated hex pairs become twelve bare hex digits; a
        // null address becomes an empty string.
        return null == mac ? "" : mac.replaceAll(":", "");
    }

    // high bits from the android id hash, low bits from the imei hash, time as the second half
    private String generateUuid(String aid, String imei)
    {
        String deviceId = null == imei ? "" : imei;
        String androidId = null == aid ? "" : aid;

        long highBits = ((long) androidId.hashCode()) << 32;
        // The mask drops the sign extension from the int-to-long cast: a hash of -1 becomes
        // 0x00000000FFFFFFFF, so it cannot overwrite the high half taken from the android id.
        long lowBits = deviceId.hashCode() & 0xFFFFFFFFL;

        long id = (highBits | lowBits);
        // The second half of the UUID is the current time, so two generations on the same device
        // differ; reusing an id depends on the caches.
        long time = System.currentTimeMillis();

        return new UUID(id, time).toString();
    }
}
