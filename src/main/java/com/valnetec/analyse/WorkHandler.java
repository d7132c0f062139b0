package com.valnetec.analyse;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * The analytics worker thread. Every message posted through EventDispatcher is worked here by
 * its handleMessage, one at a time.
 */
public class WorkHandler extends Handler {
    private static WorkHandler instance = null;

    public static synchronized WorkHandler getInstance() {
        if (instance == null) {
            HandlerThread thread = new HandlerThread("CCAnalyse");
            thread.start();
            instance = new WorkHandler(thread.getLooper());
        }
        return instance;
    }

    private WorkHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        EventDispatcher.getInstance().handleMessage(msg);
    }
}
