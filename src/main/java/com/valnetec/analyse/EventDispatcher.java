package com.valnetec.analyse;

import android.os.Message;

import com.valnetec.CCAnalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static entry of the worker thread: tracked events and tasks go to WorkHandler as messages.
 * Handles the TaskMessage codes used in this package: 0 init, 1 new event, 2 failed direct upload,
 * 3 run upload. The singleton is created lazily without a lock.
 */
public class EventDispatcher {
    private static EventDispatcher instance = null;
    private EventCache highStorage = null;
    private EventCache lowStorage = null;

    private Map<String, Event> pendingStarts = new HashMap<String, Event>();
    private long lowLastTime = 0;
    private long highLastTime = 0;
    private boolean scheduled = false;
    private long scheduledTime = 0;
    private boolean immediateUpload = false;

    public static EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    /**
     * A new event is message 1; arg1 0 lets the dispatcher send it at once when the network
     * allows.
     */
    public static void dispatch(AnalyseEvent event) {
        post(new TaskMessage(1, 0, 0, event));
    }

    public static void post(TaskMessage task) {
        WorkHandler handler = WorkHandler.getInstance();
        handler.sendMessageDelayed(handler.obtainMessage(task.what, task.arg1, task.arg2, task.obj), task.delay);
    }

    /**
     * Posts message 3 after delay ms. While a request is marked scheduled, a later one is ignored
     * and an earlier one replaces it.
     */
    public void scheduleUpload(long delay) {
        synchronized (this) {
            if (scheduled) {
                if (scheduledTime > delay) {
                    WorkHandler.getInstance().removeMessages(3);
                } else {
                    return;
                }
            }
            scheduled = true;
            scheduledTime = delay;
        }
        TaskMessage msg = new TaskMessage(3);
        msg.setDelay(scheduledTime);
        EventDispatcher.post(msg);
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: // init
                // Immediate upload turns on only when the manifest metadata value is "true", in
                // any letter case.
                String uploadimm = CCAnalyse.readMetaData(AppInfo.getContext(), "coco_uploadimm");
                if (uploadimm != null) {
                    uploadimm = uploadimm.toLowerCase();
                    if (uploadimm.equals("true"))
                        immediateUpload = true;
                }

                AnalyseLog.debug("Execute thread init");
                AnalyseConfig.load();

                // Every high-level cache file is queued; low-level files are queued only if they
                // have not expired.
                List<String> filesOfHigh = new ArrayList<String>();
                getHighStorage().collectFiles(filesOfHigh);
                for (int i = 0; i < filesOfHigh.size(); i++) {
                    UploadManager.enqueueFile(filesOfHigh.get(i), true);
                }
                List<String> filesOfLow = new ArrayList<String>();
                getLowStorage().collectFiles(filesOfLow);
                long currTimestamp = System.currentTimeMillis();

                for (int i = 0; i < filesOfLow.size(); i++) {
                    // A low-level file name must parse as a millisecond timestamp. A name that
                    // does not parse is passed to deleteIfEmpty and skipped.
                    String fileName = filesOfLow.get(i).substring(filesOfLow.get(i).lastIndexOf("/") + 1);
                    long fileTime = 0L;
                    try {
                        fileTime = Long.parseLong(fileName);
                    } catch(Exception ex) {
                        AnalyseLog.debug("file error ："+filesOfLow.get(i));
                        FileUtils.deleteIfEmpty(filesOfLow.get(i));
                        continue;
                    }
                    // The file's age is computed in seconds. For example, a file named 1000000
                    // checked at 4600000 is 3600 s old, and it is discarded if the limit is below
                    // 3600.
                    if ((currTimestamp - fileTime) / 1000L > AnalyseConfig.getFileExpireSeconds()) {
                        // 丢弃
                        AnalyseLog.debug("file "+filesOfLow.get(i)+" need to discard");
                        FileUtils.deleteIfEmpty(filesOfLow.get(i));
                    } else {
                        UploadManager.enqueueFile(filesOfLow.get(i), false);
                    }
                }


                break;
            case 1: // handle event
                Event event = (Event)msg.obj;

                // A start event is only remembered, replacing any earlier start with the same id.
                // An end event with no matching start is dropped. A matched pair is reported as
                // the start event, with duration = end - start in seconds; for example, 100 and
                // 160 give 60.
                if (event.isStart) {
                    if (pendingStarts.get(event.eventId) != null) {
                        pendingStarts.remove(event.eventId);
                    }
                    pendingStarts.put(event.eventId, event);
                    break;
                } else if (event.isEnd) {
                    Event start = pendingStarts.get(event.eventId);
                    if (start == null) {
                        break;
                    }
                    start.duration = event.timestamp - start.timestamp;
                    pendingStarts.remove(start.eventId);
                    event = start;
                }

                // 实时上报
                if (msg.arg1 == 0 && immediateUpload && NetworkUtils.getNetworkState() != "none") {
                    AnalyseLog.debug("upload event directly");
                    UploadManager.uploadEvent(event);
                } else
                    // 非实时上报，但网络可用，且是wifi，则上报
                    if (msg.arg1 == 0 && NetworkUtils.getNetworkState() == "wifi") {
                        AnalyseLog.debug("upload event directly");
                        UploadManager.uploadEvent(event);
                    } else {
                        // 持续存储
                        storeEvent(event);
                    }
                break;
            case 2: // event upload failed
                AnalyseLog.debug("event upload failed, save it");
                event = (Event)msg.obj;
                storeEvent(event);
                break;
            case 3: // run upload
                AnalyseLog.debug("execute upload message");
                // Cleared before uploading, so a request made during the upload is posted again.
                synchronized (this) {
                    scheduled = false;
                    scheduledTime = 0;
                }
                UploadManager.uploadPending();
                break;
            default:
                break;
        }
    }

    private EventCache getHighStorage() {
        if (highStorage == null) {
            highStorage = new EventCache("h");
        }
        return highStorage;
    }

    private EventCache getLowStorage() {
        if (lowStorage == null) {
            lowStorage = new EventCache("l");
        }
        return lowStorage;
    }

    /**
     * Appends the event to the current cache file for its level, whose age counts from when the
     * file is first created. The file is queued for upload and a new path started once it reaches
     * the maximum size or exceeds the flush interval in seconds. For example, with 60 s, an event
     * saved 61 s after the file began closes it.
     */
    private void storeEvent(Event event) {
        EventCache storage;
        long lastTime = 0;
        if (event.isHighLevel) {
            storage = getHighStorage();
            lastTime = highLastTime;
        } else {
            storage = getLowStorage();
            lastTime = lowLastTime;
        }
        if (storage == null) {
            AnalyseLog.error("failed to get storage");
            return;
        }
        if (storage.isMissing()) { // 当前文件不存在
            long timeNow = System.currentTimeMillis();
            if (event.isHighLevel) {
                highLastTime = timeNow;
            } else {
                lowLastTime = timeNow;
            }
            lastTime = timeNow;
        }
        String path = storage.getFilePath();
        AnalyseLog.debug("storage event "+event.eventId+" to file "+path);
        storage.saveEvent(event);
        // path was read before renewFilePath, so the queued path is the file just written, not the
        // new one.
        if (storage.getFileSize() >= AnalyseConfig.getMaxFileSize() || (System.currentTimeMillis() - lastTime) > AnalyseConfig.getFlushInterval()*1000) {
            storage.renewFilePath();
            AnalyseLog.debug("storage "+path+" need upload");
            UploadManager.enqueueFile(path, event.isHighLevel);
        }
    }
}
