/*
 * Runs one Request on its own thread with a fresh Apache HttpClient. It reports the outcome to a
 * ResponseHandler as a Message whose Bundle carries the request id, status code, success flag and
 * body. RequestQueue creates these tasks, starts them and marks them cancelled; a cancelled task
 * still performs its request but sends no result. The handler uses the request id to find the task
 * again and call its callback.
 */
package com.valnetec.http;

import android.os.Bundle;
import android.os.Message;

import com.valnetec.http.RequestQueue.ResponseHandler;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpTask extends Thread
{
    /**
     * Both timeouts are in milliseconds and are applied in createHttpClient.
     */
    protected final static int CONNECT_TIMEOUT = 20000;

    protected final static int SOCKET_TIMEOUT = 20000;

    protected final static int BUFFER_SIZE = 8192;

    protected final static int DATA_BUFFER_SIZE = 8192;

    /**
     * Accepted as success alongside 200.
     */
    public static final int STATUS_CODE_ALT_OK = 212;

    protected Request request;

    protected ResponseHandler handler;

    protected HttpClient httpClient;

    protected ResponseCallback callback;

    /**
     * Set by RequestQueue.cancel and read only after the request finishes, so a cancel does not
     * interrupt a request in flight.
     */
    protected boolean cancelled = false;

    public HttpTask(Request request, ResponseHandler handler, ResponseCallback callback)
    {
        this.request = request;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        execute();
    }

    public Request getRequest()
    {
        return request;
    }

    public ResponseCallback getCallback()
    {
        return callback;
    }

    public void execute()
    {
        HttpResponse response = null;

        createHttpClient();

        int requestID = request.getId();

        String data = "";

        // These defaults are reported when the request throws: status 400, not successful, empty
        // body.
        int statusCode = 400;

        boolean success = false;

        try
        {
            response = sendRequest(request);

            // If sendRequest returned null because the method code was neither 1 nor 2, this call
            // throws and the generic catch below keeps the defaults.
            int responseCode = response.getStatusLine().getStatusCode();
            boolean responseOk = (HttpStatus.SC_OK == responseCode) || (STATUS_CODE_ALT_OK == responseCode);

            NetLogger.info("http ret status code " + responseCode);

            // The body is read only for a success code; for any other code the data stays empty
            // and the callback gets only the status.
            if (responseOk && null != response.getEntity())
            {
                data = EntityUtils.toString(response.getEntity());

                NetLogger.info("http ret " + data);
            }

            // the result is only taken over once the body has been read
            statusCode = responseCode;
            success = responseOk;
        }
        catch (ClientProtocolException e)
        {
            NetLogger.error("http exception " + e.getMessage());
        }
        catch (IOException e)
        {
            NetLogger.error("http exception " + e.getMessage());
        }
        catch (Exception e)
        {
            NetLogger.error("http exception " + e.getMessage());
        }

        // Checked after the request, so a cancelled task drops its result and the handler never
        // receives it.
        if (shutdownIfCancelled())
        {
            return;
        }

        Bundle bundle = new Bundle();

        bundle.putInt(ResponseHandler.KEY_REQUEST_ID, requestID);
        bundle.putInt(ResponseHandler.KEY_STATUS_CODE, statusCode);
        bundle.putBoolean(ResponseHandler.KEY_SUCCESS, success);
        bundle.putString(ResponseHandler.KEY_DATA, data);

        sendResult(bundle);

        // Shut down only after the message is queued; each task creates its own client, so no
        // other request uses this connection manager.
        httpClient.getConnectionManager().shutdown();
    }

    protected void createHttpClient()
    {
        HttpParams httpParams = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);

        httpClient = new DefaultHttpClient(httpParams);
    }

    protected HttpResponse sendRequest(Request request) throws ClientProtocolException, IOException
    {
        HttpResponse response = null;

        // Dispatch goes by the request's method code: 1 sends a GET, and 2 sends a POST with the
        // request's entity as the body.
        switch (this.request.getMethod())
        {
            case 1:
                HttpGet httpGet = new HttpGet(this.request.getUrl());

                response = httpClient.execute(httpGet);
                break;

            case 2:
                HttpPost httpPost = new HttpPost(this.request.getUrl());

                httpPost.setEntity(request.getEntity());

                response = httpClient.execute(httpPost);
                break;

            default:
                break;
        }
        return response;
    }

    /**
     * The message is delivered on the handler's looper thread, so callbacks run there rather than
     * on this worker thread.
     */
    protected void sendResult(Bundle bundle)
    {
        if (null != handler)
        {
            Message msg = new Message();
            msg.setData(bundle);

            handler.sendMessage(msg);
        }
    }

    protected boolean shutdownIfCancelled()
    {
        if (cancelled)
        {
            if (null != httpClient && null != httpClient.getConnectionManager())
            {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return cancelled;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

}
