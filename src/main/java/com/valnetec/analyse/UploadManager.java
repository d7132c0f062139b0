package com.valnetec.analyse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.DataFormatException;

import com.valnetec.http.PostRequest;
import com.valnetec.http.RequestQueue;
import com.valnetec.http.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two static queues of cache-file paths waiting to be uploaded. High-level files are always
 * drained before any low-level file. New paths are inserted at index 0, so each queue is worked
 * newest first.
 */
public class UploadManager {
    static List<String> highLevelFiles = new ArrayList<String>();
    static List<String> lowLevelFiles = new ArrayList<String>();

    /**
     * All upload scheduling goes through EventDispatcher. The delay is in milliseconds.
     */
    static void scheduleUpload(long delay) {
        EventDispatcher.getInstance().scheduleUpload(delay);
    }

    public static void reset() {
    }

    /**
     * Starts at most one file per call. The next file is started by a later scheduled call, for
     * example the one-second reschedule in UploadCallback after a success.
     */
    public static void uploadPending() {
        if (highLevelFiles.isEmpty() && lowLevelFiles.isEmpty()) {
            return;
        }
        AnalyseLog.debug("start upload");
        // With no network, nothing is dequeued and the whole pass is retried after the configured
        // interval, converted from seconds to milliseconds.
        if (isNetworkAvailable() == false) {
            int retryInSeconds = AnalyseConfig.getRetryInterval();
            AnalyseLog.debug("upload failed for net, try in " + retryInSeconds + " secends");
            scheduleUpload(retryInSeconds*1000);
            return;
        }

        if (!highLevelFiles.isEmpty()) {
            uploadFiles(highLevelFiles, true);
        } else if (!lowLevelFiles.isEmpty()) {
            uploadFiles(lowLevelFiles, false);
        }
    }

    /**
     * Sends one event without going through the cache. If posting is refused or building the
     * payload throws, the event goes back to the dispatcher as message 2 to be written to the
     * cache.
     */
    public static void uploadEvent(Event event) {
        try {
            AnalyseLog.debug("upload event "+ event.eventId);
            JSONObject payloadObj = buildEventPayload(event);
            if (!postData(payloadObj.toString(), new EventUploadCallback(event))) {
                AnalyseLog.debug("upload event failed 1 "+ event.eventId + ", save it");
                saveEvent(event);
            }
        } catch (Exception e) {
            AnalyseLog.error("upload event failed eventId is " + event.eventId + " for " + e.getMessage());
            saveEvent(event);
        }
    }

    public static void saveEvent(Event event) {
        EventDispatcher.post(new TaskMessage(2, 0, 0, event));
    }

    /**
     * Every added path also asks for an upload with no delay.
     */
    public static void enqueueFile(String filePath, boolean isHighLevel) {
        if (isHighLevel) {
            AnalyseLog.debug("upload high level file " + filePath);
            highLevelFiles.add(0,  filePath);
        } else {
            AnalyseLog.debug("upload low level file " + filePath);
            lowLevelFiles.add(0,  filePath);
        }
        scheduleUpload(0);
    }

    private static boolean isNetworkAvailable() {
        return NetworkUtils.getNetworkState() == "none" ? false : true;
    }

    /**
     * Status codes come from uploadFile. 0 means the request is queued and the path is removed. 1
     * means the file is unreadable or unparsable, so the path is removed and deleteIfEmpty is
     * called. 2 means the post was refused, so the path stays at the head and is retried later. A
     * queued request that later fails is put back by UploadCallback.onFailure.
     */
    private static void uploadFiles(List<String> files, boolean isHighLevel) {
        if (files.isEmpty()) {
            return;
        }
        String path = files.get(0);
        AnalyseLog.debug("start upload file " + path);
        int status = uploadFile(path, isHighLevel);
        switch(status) {
        case 0:
            AnalyseLog.debug("upload file " + path);
            files.remove(0);
            break;
        case 1:
            AnalyseLog.debug("upload file " + path + " failed for bad file");
            FileUtils.deleteIfEmpty(path);
            files.remove(0);
            break;
        case 2:
            int retryInSeconds = AnalyseConfig.getRetryInterval();
            AnalyseLog.debug("upload file " + path + " failed for net, retry in " + retryInSeconds + " seconds");
            scheduleUpload(retryInSeconds*1000);
            break;
        }
    }

    /**
     * Any exception while loading, decompressing, parsing or posting counts as a bad file (1), so
     * that path is dropped rather than retried.
     */
    private static int uploadFile(String path, boolean isHighLevel) {
        boolean queued = false;
        try {
            JSONObject payloadObj = buildFilePayload(path);
            if (payloadObj == null) {
                AnalyseLog.debug("faild for makeupload");
                return 1;
            }
            queued = postData(payloadObj.toString(), new UploadCallback(path, isHighLevel));
        } catch(Exception e) {
            AnalyseLog.debug("upload file [" + path + "] failed, " + e.getMessage());
            return 1;
        }

        if (queued == true) {
            return 0;
        } else {
            return 2;
        }
    }

    private static JSONObject buildEventPayload(Event event) throws JSONException, UnsupportedEncodingException {
        JSONArray events = new JSONArray();
        events.put(event.toJson());
        return buildPayload(events);
    }

    /**
     * Cache files hold a compressed JSON array of events. A null from the loader means the file
     * could not be read, and uploadFile maps it to status 1.
     */
    private static JSONObject buildFilePayload(String path) throws IOException, JSONException, DataFormatException {
        byte[] data = FileLoader.load(path);
        if (data == null) {
            AnalyseLog.error("failed to upload file [" + path + "] load cache failed");
            return null;
        }
        String jsonStr = Compressor.decompress(data);
        JSONArray events = new JSONArray(jsonStr);
        return buildPayload(events);
    }

    private static JSONObject buildPayload(JSONArray events) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("events", events);
        payload.put("device", DeviceInfo.getDeviceInfo());
        payload.put("app", AppInfo.getCommonParams());
        long time = System.currentTimeMillis()/1000L;
        payload.put("time", String.valueOf(time));
        // The raw offset ignores daylight saving and is truncated to whole hours toward zero. For
        // example, +5:30 is 19800000 ms, and 19800000 / 3600000 gives 5.
        int rawOffset = Calendar.getInstance().getTimeZone().getRawOffset();
        int tz = rawOffset/3600000;
        payload.put("tz", String.valueOf(tz));
        return payload;
    }

    /**
     * True only means the request was queued; the server result arrives through the callback.
     * False means nothing was sent and the caller keeps the data. The body is the compressed
     * payload JSON.
     */
    private static boolean postData(String payloadString, ResponseCallback cb) {
        if (AnalyseConfig.isUploadDisabled()) {
            AnalyseLog.debug("setting disable upload，cancel it");
            return false;
        }
        String netState = NetworkUtils.getNetworkState();
        if (AnalyseConfig.isWifiOnlyUpload() && netState != "wifi") {
            AnalyseLog.debug("setting set upload on wifi only, net state is " + netState + ", upload later");
            return false;
        }
        try {
            AnalyseLog.debug("upload data "+ payloadString);
            AnalyseLog.debug("upload URL "+AnalyseConfig.getUploadUrl());
            RequestQueue.getInstance().enqueue(new PostRequest(AnalyseConfig.getUploadUrl(), Compressor.compress(payloadString)), cb);
            return true;
        } catch (Exception e) {
            AnalyseLog.debug("process upload event failed");
            return false;
        }
    }
}
