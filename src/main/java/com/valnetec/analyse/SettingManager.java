/*
 * Holds remote settings as named sections of key–value pairs in one process-wide instance that
 * init creates and getInstance hands out. Construction fills the sections from a compressed cache
 * file on disk. refresh queues an asynchronous GET carrying device and app parameters and hands
 * the reply to a SettingListener. The typed getters all go through getObject and fall back to the
 * caller's default when a section or key is missing. applyCache merges a JSON text into the
 * sections, and saveCache writes all sections to the same file that readCache loads.
 */
package com.valnetec.analyse;

import android.net.Uri;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import com.valnetec.CCAnalyse;
import com.valnetec.http.GetRequest;
import com.valnetec.http.RequestQueue;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingManager implements SettingStore {

    /**
     * Stays null until init runs, so getInstance returns null before that.
     */
    private static SettingManager instance = null;

    /**
     * Maps a section name to that section's keys; the synchronized getters and refresh read it
     * under the instance lock.
     */
    private Map<String, Map<String, Object>> settingsMap = new HashMap<String, Map<String, Object>>();
    private String settingName = "Default";

    private static String settingUrl = "http://settings.example/as/s";

    /**
     * 
     * 用于初始化该类的static实例
     */
    public static void init(String plugin) {
        // Later calls are ignored, so the plugin passed first decides the cache file for the whole
        // process.
        if (instance == null) {
            instance = new SettingManager(plugin);
        }
    }

    /**
     * getInstance
     * 
     * should call init before
     */
    public static SettingStore getInstance() {
        return instance;
    }

    SettingManager(String plugin) {
        this.settingName = plugin;
        loadCache();
    }

    /**
     * Only queues the request and returns; the sections change later, if at all, through the
     * listener.
     */
    @Override
    public synchronized void refresh() {
        requestSettings();
    }

    @Override
    public synchronized Object getObject(String name, String key) {
        Map<String, Object> sectionMap = getSection(name, false);
        if (sectionMap != null) {
            return sectionMap.get(key);
        }
        return null;
    }

    @Override
    public synchronized String getString(String name, String key, String defaultValue) {
        Object rawValue = getObject(name, key);
        if (rawValue != null) {
            return String.valueOf(rawValue);
        }
        return defaultValue;
    }

    @Override
    public synchronized int getInt(String name, String key, int defaultValue) {
        // The value is parsed from its string form, so a stored "12" gives 12, while "abc" is
        // logged and the default is returned.
        int res = defaultValue;
        Object rawValue = getObject(name, key);
        if (rawValue != null) {
            try {
                res = Integer.parseInt(String.valueOf(rawValue));
            } catch (Exception e) {

                AnalyseLog.logError("setting parse int exception " + e.getMessage());
            }
        }
        return res;
    }

    @Override
    public synchronized boolean getBoolean(String name, String key, boolean defaultValue) {
        boolean res = defaultValue;
        Object rawValue = getObject(name, key);
        if (rawValue != null) {
            try {
                // Boolean.valueOf yields true only for "true" in any letter case, so a stored
                // "yes" gives false, not the default.
                res = Boolean.valueOf(String.valueOf(rawValue));
            } catch (Exception e) {

                AnalyseLog.logError("setting parse boolean exception " + e.getMessage());
            }
        }
        return res;
    }

    @Override
    public synchronized double getDouble(String name, String key, double defaultValue) {
        double res = defaultValue;
        Object rawValue = getObject(name, key);
        if (rawValue != null) {
            try {
                res = Double.valueOf(String.valueOf(rawValue));
            } catch (Exception e) {

                AnalyseLog.logError("setting parse double exception " + e.getMessage());
            }
        }
        return res;
    }

    private void putValue(String name, String key, Object value) {
        Map<String, Object> sectionMap = getSection(name, true);
        if (sectionMap != null) {
            sectionMap.put(key, value);
        }
    }

    /**
     * With putIfNotExist false, an unknown section yields null and nothing is added, which keeps
     * lookups from creating sections.
     */
    private Map<String, Object> getSection(String name, boolean putIfNotExist) {
        Map<String, Object> section = settingsMap.get(name);
        if (putIfNotExist && section == null) {
            section = new HashMap<String, Object>();
            settingsMap.put(name, section);
        }
        return section;
    }

    private void loadCache() {
        AnalyseLog.log("load setting from cache");
        applyCache(readCache());
    }

    private void requestSettings() {
        String params = buildParams();
        String url = settingUrl + params;

        AnalyseLog.log("get setting from " + url);

        RequestQueue.getInstance().enqueue(new GetRequest(url), new SettingListener(this));
    }

    private String buildParams() {
        JSONObject data = new JSONObject();
        try {
            data.put("4", DeviceInfo.getCkid());
            data.put("5", "0.1.7");
            data.put("7", AppInfo.getAppId());
            data.put("8", AppInfo.getVersion());
            data.put("9", AppInfo.getChannel());
            data.put("47", DeviceInfo.getDeviceId2());

            AnalyseLog.log("make params " + data.toString());

            // The checksum covers the six values in a fixed order, each followed by "&", so values
            // a to f are hashed as "a&b&c&d&e&f&".
            List<String> md5String = new ArrayList<String>();

            md5String.add(DeviceInfo.getCkid());
            md5String.add("0.1.7");
            md5String.add(AppInfo.getAppId());
            md5String.add(AppInfo.getVersion());
            md5String.add(AppInfo.getChannel());
            md5String.add(DeviceInfo.getDeviceId2());
            String md5data = "";
            for (int i = 0; i < md5String.size(); i++) {
                md5data += md5String.get(i) + "&";
            }
            String md5 = DataUtils.md5(md5data);
            data.put("99", md5);
            AnalyseLog.log("make params md5 " + md5);

            // Every pair ends with "&", which leaves a trailing "&"; pair order follows the JSON
            // object's key iteration.
            String params = "?";
            Iterator<String> itor = data.keys();
            while (itor.hasNext()) {
                String key = itor.next().toString();
                params += Uri.encode(key) + "=" + Uri.encode(data.getString(key)) + "&";
            }
            return params;

        } catch (Exception e) {

            AnalyseLog.log("makeParams execption, " + e.getMessage());
        }
        // On any failure the URL is sent without parameters.
        return "";
    }

    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    final void applyCache(String cache) {
        // A null cache, which readCache returns when nothing can be loaded, leaves the sections
        // untouched.
        if (cache == null) {
            return;
        }
        AnalyseLog.log("read setting cache: " + cache);

        try {
            JSONObject cacheJson = new JSONObject(cache);
            JSONObject settingJson;
            Iterator<String> sectionItor = cacheJson.keys();
            while (sectionItor.hasNext()) {
                String section = sectionItor.next();
                Object rawSetting = cacheJson.get(section);
                // Only object-valued sections and string values are taken; numbers, booleans and
                // nested objects in the cache are skipped, so cached numbers reach getInt only
                // when they were stored as strings.
                if (!(rawSetting instanceof JSONObject))
                    continue;

                settingJson = (JSONObject) rawSetting;

                Iterator<String> keyItor = settingJson.keys();
                while (keyItor.hasNext()) {
                    String key = keyItor.next();
                    Object rawValue = settingJson.get(key);
                    if (!(rawValue instanceof String)) {
                        continue;
                    }
                    // Merges rather than replaces, so keys absent from the cache keep their
                    // current values.
                    putValue(section, key, rawValue);
                }
            }
        } catch (JSONException e) {

            AnalyseLog.log("load setting exception " + e.getMessage());
        }
    }

    private String cachePath() {
        String root = FileUtils.getStorageRoot();
        // Each settingName gets its own file, placed under Sandbox when the sandbox name reads
        // "true".
        String cacheFileName = CCAnalyse.getSandboxName() == "true"?root + "joyCache/setting/Sandbox/" + settingName + "/cache":root + "joyCache/setting/" + settingName + "/cache";
        return cacheFileName;
    }

    final void saveCache() {
        String path = cachePath();

        JSONObject sections = new JSONObject();
        // A section that fails to convert is logged and left out, while the others are still
        // written.
        for (Map.Entry<String, Map<String, Object>> entry : settingsMap.entrySet()) {

            String sectionName = entry.getKey();
            Map<String, Object> sectionMap = entry.getValue();

            try {
                sections.put(sectionName, new JSONObject(sectionMap));
            } catch (JSONException e) {

                AnalyseLog.log("save cache exception " + e.getMessage());
            }
        }

        try {
            FileUtils.writeToPath(path, Compressor.compress(sections.toString()));
        } catch (IOException e) {

            AnalyseLog.log("write file exception " + e.getMessage());
        }
    }

    /**
     * Returns null on a load or decompression failure, which applyCache treats as no cache.
     */
    private String readCache() {
        String path = cachePath();
        byte[] bytes = null;
        try {
            bytes = FileLoader.loadBytes(path);
        } catch (IOException e) {
            AnalyseLog.log("read setting cache failed");
        }
        if (bytes != null) {
            try {
                return Compressor.decompress(bytes);
            } catch (UnsupportedEncodingException e) {
                AnalyseLog.log("get cache UnsupportedEncodingException " + e.getMessage());
                return null;

            } catch (DataFormatException e) {
                AnalyseLog.log("get cache DataFormatException " + e.getMessage());
                return null;
            }
        }
        return null;
    }
}
