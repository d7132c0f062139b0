/*
 * Runs an external command in a given working directory as a task for an executor, and yields its
 * exit code. Standard error is merged into standard output, and that single stream is read line by
 * line until it ends, with each line logged only when asked. Any exception gives null instead of a
 * code. The child process is destroyed on every exit path.
 */
package com.sylarix.township.lib;

import com.sylarix.lib.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

class ProcessCallable implements Callable<Integer> {

    private static String TAG = "ProcessCallable";
    private Process mProc = null;
    private List<String> mCmd = new ArrayList<String>();
    private File mDirectory;
    private boolean mLogOutput;

    ProcessCallable(final List<String> cmd, final File directory, final boolean logOutput) {
        mCmd.addAll(cmd);
        mDirectory = directory;
        mLogOutput = logOutput;
    }

    @Override
    public Integer call() {
        try {
            // Merging stderr leaves one pipe to drain, and reading it to the end before waitFor
            // keeps a full pipe buffer from stalling the child.
            mProc = new ProcessBuilder().directory(mDirectory).command(mCmd).redirectErrorStream(true).start();
            BufferedReader br = new BufferedReader(new InputStreamReader(mProc.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                if (mLogOutput)
                    Log.d(TAG, line);
            }
            // Each line is read and dropped when logging is off, because draining the output is
            // what lets the process run to completion.
            return mProc.waitFor();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // Callers receive null rather than an exit code on any failure, so they must check for
            // null before unboxing.
            return null;
        } finally {
            killProcess();
        }
    }

    /**
     * Destroys the process and clears the field, so a second call, including the one in call's
     * finally block, does nothing.
     */
    void killProcess() {
        if ( mProc != null ) {
            Log.d(TAG, "destroying");
            mProc.destroy();
            mProc =  null;
        }
    }
}
