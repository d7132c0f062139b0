package com.valnetec.http;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;

/**
 * One HTTP request. The id, unique in the process, lets RequestQueue find its task again.
 */
public abstract class Request
{
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final int id = nextId.getAndIncrement();

    public int getId()
    {
        return id;
    }

    public abstract String getUrl();

    /**
     * 1 GET, 2 POST
     */
    public abstract int getMethod();

    public abstract HttpEntity getEntity();
}
