/*
 * Stores analytics events for one category as compressed JSON-array files under a per-app cache
 * root, writing to one current file at a time. The constructor fixes the category folder and picks
 * a timestamp-named file. saveEvent reads that file back, appends one event and rewrites the whole
 * file. renewFilePath switches later saves to a fresh file, and collectFiles lists every file the
 * category folder holds.
 */
package com.valnetec.analyse;

import java.io.File;
import java.io.IOException;
import java.util.List;

import com.valnetec.CCAnalyse;
import org.json.JSONArray;
import org.json.JSONObject;

public class EventCache {
    private String folderName = "";
    private String filePath = "";

    /**
     * The category becomes the folder name, and the path must be set here because every other
     * method reads filePath.
     */
    EventCache(String category) {
        folderName = category;
        renewFilePath();
    }

    /**
     * The Sandbox subfolder is chosen only when the sandbox name reads "true"; both roots end in
     * the app id.
     */
    public static String getCacheRoot() {
        String root = FileUtils.getStorageRoot();
        return CCAnalyse.getSandboxName() == "true"?root + "joyCache/analyse/Sandbox/" + AppInfo.getAppId():root + "joyCache/analyse/" + AppInfo.getAppId();
    }

    /**
     * Appends to the caller's list rather than replacing it, and does nothing when the folder does
     * not exist yet.
     */
    public void collectFiles(List<String> files) {
        if (!FileUtils.existsAs(getCacheRoot() + "/" + folderName, true)) {
            return;
        }

        File folder = new File(getCacheRoot() + "/" + folderName);
        FileUtils.collectFiles(folder, files);
    }

    public boolean isMissing() {
        return !FileUtils.existsAs(filePath, false);
    }

    /**
     * Each save is read, append, rewrite: a file holding three events is decompressed, gets a
     * fourth, and is written back compressed in full.
     */
    public void saveEvent(Event event) {
        try {
            File storeFile = getOrCreateFile();
            JSONArray jsonArray;
            if (storeFile.length() > 0) {
                byte[] bytes = FileLoader.loadBytes(storeFile);
                // Unreadable content makes this method abandon the file for a new timestamped one,
                // so the event starts a fresh array instead of being dropped.
                if (bytes == null) {
                    AnalyseLog.logError("failed to storage event for load cache failed");
                    FileUtils.deleteIfEmpty(storeFile.getAbsolutePath());
                    renewFilePath();
                    storeFile = getOrCreateFile();
                    jsonArray = new JSONArray();
                } else {
                    String jsonString = Compressor.decompress(bytes);
                    jsonArray = new JSONArray(jsonString);
                }
            } else {
                jsonArray = new JSONArray();
            }
            try {
                JSONObject eventJson = event.toJson();
                jsonArray.put(eventJson);
                AnalyseLog.log("store event " + eventJson.toString());

                FileUtils.writeToFile(storeFile, Compressor.compress(jsonArray.toString()));
            } catch (Exception e1) {
                e1.printStackTrace();

                AnalyseLog.logError("storage json failed for get event json failed");

            }

        } catch (Exception e) {
            e.printStackTrace();

            AnalyseLog.logError("failed to storage event");

        }
    }

    /**
     * Returns -1 when the file can neither be found nor created; the file is created here if
     * missing, so a new file reports 0.
     */
    public long getFileSize() {
        File storeFile = getOrCreateFile();
        if (storeFile == null) {
            return -1;
        }
        long size = storeFile.length();

        AnalyseLog.log("store file size is " + size);

        return size;
    }

    /**
     * The name is the current time in milliseconds, so two renewals within the same millisecond
     * give the same path.
     */
    public void renewFilePath() {
        filePath = getCacheRoot() + "/" + folderName + "/" + System.currentTimeMillis();

    }

    public File getOrCreateFile() {
        try {
            if (FileUtils.existsAs(filePath, false) || FileUtils.createFile(filePath)) {
                return new File(filePath);
            } else {
                AnalyseLog.log("get file failed " + filePath);

                return null;
            }
        } catch (IOException e) {
            AnalyseLog.logError("make cache file failed, file name : " + filePath);

            return null;
        }
    }

    public String getFilePath() {
        return this.filePath;
    }
}
