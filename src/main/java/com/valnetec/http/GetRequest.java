/*
 * Builds a GET request from a base url and an optional parameter map, and appends the parameters
 * as a query string when the url is read.
 */
package com.valnetec.http;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public class GetRequest extends Request
{
    private String url = null;

    private Map<String, Object> params = null;

    public GetRequest(String url)
    {
        super();
        this.url = url;
    }

    @Override
    public String getUrl()
    {
        // A null or empty map returns the base url unchanged.
        if (null == params || params.size() == 0)
        {
            return url;
        }

        String ret = url + "?";

        // Each key and String.valueOf of its value are percent-encoded with Uri.encode. The order
        // follows the map's key set, which has no fixed order for the HashMap that addParam
        // creates.
        for (String key : params.keySet())
        {
            ret += Uri.encode(key) + "=" + Uri.encode(String.valueOf(params.get(key))) + "&";
        }

        return ret;
    }

    @Override
    public int getMethod()
    {
        // 1 selects the HttpGet branch in HttpTask.sendRequest.
        return 1;
    }

    @Override
    public HttpEntity getEntity()
    {
        return null;
    }

    public void setParams(Map<String, Object> params)
    {
        this.params = params;
    }

    /**
     * Creates the map on first use; a later setParams call replaces it entirely.
     */
    public void addParam(String key, Object value)
    {
        if (null == params)
        {
            params = new HashMap<String, Object>();
        }

        try
        {
            params.put(key, value);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
