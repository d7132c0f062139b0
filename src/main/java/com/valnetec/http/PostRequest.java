/*
 * Extends GetRequest so the same url and query parameters apply, and adds a raw byte body that
 * HttpTask sends as the POST entity.
 */
package com.valnetec.http;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public class PostRequest extends GetRequest
{
    private byte[] body = null;

    public PostRequest(String url, byte[] body)
    {
        super(url);

        this.body = body;
    }

    @Override
    public int getMethod()
    {
        return 2;
    }

    @Override
    public HttpEntity getEntity()
    {
        // With no body there is no entity, and the POST goes out empty.
        if (null == body)
        {
            return null;
        }

        ByteArrayEntity entity = null;

        try
        {
            entity = new ByteArrayEntity(body);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return entity;
    }

}
