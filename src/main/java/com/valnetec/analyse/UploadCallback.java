package com.valnetec.analyse;

import com.valnetec.http.Response;
import com.valnetec.http.ResponseCallback;

/**
 * Completion handler for one cache-file upload. On success, it runs deleteIfEmpty on the file and
 * schedules the next upload one second later, but only while either queue is non-empty. On
 * failure, it puts the path back at the head of its original queue, because uploadFiles already
 * removed it, and schedules a retry after the configured interval.
 */
final class UploadCallback implements ResponseCallback {
    final String filePath;
    final boolean highLevel;
    UploadCallback(String filePath, boolean isHighLevel) {
        this.filePath = filePath;
        this.highLevel = isHighLevel;
    }

    @Override
    public void onResponse(Response response, String responseBody) {
        AnalyseLog.debug("upload file "+filePath+ " success");
        FileUtils.deleteIfEmpty(filePath);
        if (UploadManager.highLevelFiles.isEmpty() && UploadManager.lowLevelFiles.isEmpty()) {
            return;
        }

        UploadManager.scheduleUpload(1000);
    }

    @Override
    public void onFailure(Response response) {
        if (highLevel) {
            UploadManager.highLevelFiles.add(0, filePath);
        } else {
            UploadManager.lowLevelFiles.add(0, filePath);
        }
        int retryInSeconds = AnalyseConfig.getRetryInterval();
        AnalyseLog.debug("upload file "+filePath+" failed for net， retry in "+retryInSeconds+" seconds");
        UploadManager.scheduleUpload(retryInSeconds*1000);
    }
}
