/*
 * Limits how many HttpTask threads run at once. enqueue starts a task while fewer than maxThreads
 * are running, and otherwise puts it at the end of a waiting list. Each finished task posts its
 * result to a ResponseHandler, which removes the task from the running list by request id, starts
 * the next waiting task and calls the callback. A cancel removes a running task at once and frees
 * its slot. Both lists are changed only inside blocks synchronized on the queue.
 */
package com.valnetec.http;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class RequestQueue implements RequestDispatcher
{
    protected final static int defaultMaxThreads = 5;

    protected static RequestQueue instance = null;

    private List<HttpTask> waitingTasks = new ArrayList<HttpTask>();

    private List<HttpTask> runningTasks = new ArrayList<HttpTask>();

    protected int maxThreads = defaultMaxThreads;

    RequestQueue()
    {
    }

    public static RequestQueue getInstance()
    {
        if (null == instance)
        {
            instance = new RequestQueue();
        }

        return instance;
    }

    /**
     * The handler is bound to the calling thread's looper, so callbacks arrive on the thread that
     * enqueued; a thread without a looper falls back to the main looper.
     */
    protected ResponseHandler createHandler()
    {
        Looper looper = Looper.myLooper();

        if (null == looper)
        {
            looper = Looper.getMainLooper();
            NetLogger.info("the looper is null, use mainLoop");
        }

        return new ResponseHandler(looper);
    }

    @Override
    public void enqueue(Request request, ResponseCallback callback)
    {
        // With maxThreads 5 and five tasks running, a sixth request waits until a running task
        // finishes or is cancelled.
        if (runningTasks.size() < maxThreads)
        {
            startTask(request, callback);
        }
        else
        {
            addPendingTask(request, callback);
        }
    }

    public int getMaxThreads()
    {
        return maxThreads;
    }

    /**
     * Takes effect at the next enqueue or startNextPending; running tasks are not stopped when the
     * limit is lowered.
     */
    public void setMaxThreads(int maxThreads)
    {
        this.maxThreads = maxThreads;
    }

    /**
     * Only the running list is searched, so a request that is still waiting is not found and stays
     * queued.
     */
    @Override
    public void cancel(Request request)
    {
        if (null == request)
        {
            return;
        }

        HttpTask task = removeRunningTask(request.getId());

        if (null != task)
        {
            // The thread keeps running until its request ends, but the flag makes it skip sending
            // a result.
            task.setCancelled(true);

            startNextPending();
        }
    }

    protected void startTask(Request request, ResponseCallback callback)
    {
        synchronized (this)
        {
            HttpTask task = new HttpTask(request, createHandler(), callback);

            runningTasks.add(task);

            task.start();
        }
    }

    protected HttpTask removeRunningTask(int requestID)
    {
        synchronized (this)
        {
            for (int i = 0; i < runningTasks.size(); i++)
            {
                HttpTask task = runningTasks.get(i);
                if (null == task)
                {
                    continue;
                }

                if (task.getRequest().getId() == requestID)
                {
                    runningTasks.remove(i);
                    return task;
                }
            }
        }

        return null;
    }

    protected void addPendingTask(Request request, ResponseCallback callback)
    {
        synchronized (this)
        {
            HttpTask task = new HttpTask(request, createHandler(), callback);

            waitingTasks.add(task);
        }
    }

    protected void startNextPending()
    {
        synchronized (this)
        {
            int pending = waitingTasks.size();

            int running = runningTasks.size();

            if (pending > 0 && running < maxThreads)
            {
                // The oldest waiting task starts first; it joins the running list before start so
                // the handler can find it by id.
                HttpTask task = waitingTasks.get(0);

                if (null != task)
                {
                    runningTasks.add(task);
                    task.start();
                }

                waitingTasks.remove(0);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    public class ResponseHandler extends Handler
    {
        public static final String KEY_REQUEST_ID = "REQUEST_ID";

        public static final String KEY_STATUS_CODE = "STATUS_CODE";

        public static final String KEY_SUCCESS = "SUCCESS";

        public static final String KEY_DATA = "DATA";

        public ResponseHandler()
        {
            super();
        }

        public ResponseHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Runs on the looper thread chosen in createHandler. A result is ignored when its task is
         * no longer in the running list, as after a cancel. The slot is freed and the next waiting
         * task is started before the callback runs.
         */
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();
            int requestID = bundle.getInt(KEY_REQUEST_ID);
            HttpTask task = removeRunningTask(requestID);

            if (null == task)
            {
                return;
            }

            if (task.isCancelled())
            {
                startNextPending();
            }

            Request request = task.getRequest();

            startNextPending();
            if (null == request || null == task.getCallback())
            {
                return;
            }

            int statusCode = bundle.getInt(KEY_STATUS_CODE);
            boolean success = bundle.getBoolean(KEY_SUCCESS);

            Response response = new Response(request, statusCode);

            // success is true only for status 200 or 212 with no exception; onResponse then gets
            // the body, which is empty when the response had no entity. Any other outcome goes to
            // onFailure with the status, which is 400 when the request threw.
            if (success)
            {
                String data = bundle.getString(KEY_DATA);

                task.getCallback().onResponse(response, data);
            }
            else
            {
                task.getCallback().onFailure(response);
            }
        }

    }
}
