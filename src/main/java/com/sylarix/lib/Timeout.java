package com.sylarix.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * A one-shot timer on the UI thread. If it runs out before cancel(), the named video never
 * started: the listener hears the finish and the failure, as for a video that cannot be shown.
 */
public class Timeout
{
    private Handler mHandler;
    private Runnable mPending;

    public void start(final String name, final ISylarixAdListener listener, long ms)
    {
        cancel();

        mHandler = new Handler(Looper.getMainLooper());
        mPending = new Runnable()
        {
            @Override
            public void run()
            {
                mPending = null;
                listener.log("video didn't start in " + ms + " ms", name);
                listener.onVideoAdFinishPlay(name);
                listener.onVideoAdFailed(name);
            }
        };
        mHandler.postDelayed(mPending, ms);
    }

    public void cancel()
    {
        Runnable pending = mPending;
        mPending = null;
        if (pending != null)
            mHandler.removeCallbacks(pending);
    }
}
