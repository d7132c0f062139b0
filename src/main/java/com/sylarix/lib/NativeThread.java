/*
 * Keeps one lazily made instance whose single daemon thread runs posted work strictly in order.
 * The library load is guarded by a flag, so repeat calls return at once.
 */
package com.sylarix.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The game's native (GL) thread. Loads the engine library once and runs, one after another, the
 * work that Sylarix.runOnGLThread posts.
 */
public class NativeThread {

    private static NativeThread mInstance = null;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "NativeThread");
            // As a daemon it does not keep the JVM from exiting while work is queued.
            thread.setDaemon(true);
            return thread;
        }
    });
    private volatile boolean mLibrariesLoaded = false;

    public static synchronized NativeThread getInstance() {
        if (mInstance == null)
            mInstance = new NativeThread();
        return mInstance;
    }

    /**
     * If loadLibrary throws, the flag is never set, so a later call tries the load again.
     */
    public synchronized void loadNativeLibraries() {
        if (mLibrariesLoaded)
            return;
        System.loadLibrary("township");
        mLibrariesLoaded = true;
    }

    public boolean isLibrariesLoaded() {
        return mLibrariesLoaded;
    }

    void post(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
