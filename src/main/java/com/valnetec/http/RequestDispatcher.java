/*
 * Contract for queueing HTTP requests with a completion callback, and for cancelling them.
 */
package com.valnetec.http;

public interface RequestDispatcher
{
    void enqueue(Request request, ResponseCallback callback);

    void cancel(Request request);
}
