package com.valnetec.http;

/**
 * Called on the thread that enqueued the request.
 */
public interface ResponseCallback
{
    void onResponse(Response response, String responseBody);

    void onFailure(Response response);
}
