package com.valnetec.analyse;

/**
 * Settings of the analytics run. The upload address comes from the Java system property
 * "analyse.uploadUrl", read by load() when the worker thread starts; without it nothing is uploaded
 * and events stay in the cache.
 */
public class AnalyseConfig {
    public static final String UPLOAD_URL_PROPERTY = "analyse.uploadUrl";

    private static String appId = null;
    private static String uploadUrl = null;

    public static void init(String appId) {
        AnalyseConfig.appId = appId;
    }

    public static void load() {
        uploadUrl = System.getProperty(UPLOAD_URL_PROPERTY);
        AnalyseLog.debug("config loaded for " + appId + ", upload URL " + uploadUrl);
    }

    /**
     * Nothing is tracked before init has given the app id.
     */
    public static boolean isAnalyseDisabled() {
        return appId == null;
    }

    public static boolean isUploadDisabled() {
        return uploadUrl == null || uploadUrl.length() == 0;
    }

    public static boolean isWifiOnlyUpload() {
        return false;
    }

    public static String getUploadUrl() {
        return uploadUrl;
    }

    /** seconds */
    public static int getRetryInterval() {
        return 60;
    }

    /** seconds */
    public static int getFlushInterval() {
        return 60;
    }

    /** bytes */
    public static long getMaxFileSize() {
        return 10 * 1024;
    }

    public static long getFileExpireSeconds() {
        return 7 * 24 * 3600;
    }
}
