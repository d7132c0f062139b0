/*
 * Pairs a finished request with its HTTP status code for callbacks.
 */
package com.valnetec.http;

public class Response
{
    public final Request request;

    public final int statusCode;

    public Response(Request request, int statusCode)
    {
        this.request = request;
        this.statusCode = statusCode;
    }
}
