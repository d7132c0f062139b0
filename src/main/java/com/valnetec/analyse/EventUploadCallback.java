package com.valnetec.analyse;

import com.valnetec.http.Response;
import com.valnetec.http.ResponseCallback;

/**
 * Completion handler for one event sent without the cache: a failed upload goes back to the
 * dispatcher to be stored.
 */
final class EventUploadCallback implements ResponseCallback {
    final Event event;

    EventUploadCallback(Event event) {
        this.event = event;
    }

    @Override
    public void onResponse(Response response, String responseBody) {
        AnalyseLog.debug("upload event " + event.eventId + " success");
    }

    @Override
    public void onFailure(Response response) {
        AnalyseLog.debug("upload event " + event.eventId + " failed, save it");
        UploadManager.saveEvent(event);
    }
}
