/*
 * Runs one external command in a given working directory and returns its exit code from call(),
 * reading its output line by line and logging each line only when logOutput was set; the process
 * is destroyed in finally however call() ends.
 */
package com.sylarix.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

class ProcessCallable implements Callable<Integer>
{
	private static String TAG = "ProcessCallable";
	
	private Process mProc = null;
	
	private List<String> mCmd = new ArrayList<String>();
	private File mDirectory;
	private boolean mLogOutput;
	
	ProcessCallable(List<String> cmd, File directory, boolean logOutput)
	{
		// The command strings are copied into this object's own list, so later changes to the
		// caller's list don't alter what runs.
		mCmd.addAll(cmd);
		mDirectory = directory;
		mLogOutput = logOutput;
	}
		
	@Override
	public Integer call()
	{
		try
		{
			// stderr is merged into stdout, so the single read loop below drains both streams.
			mProc = new ProcessBuilder().directory(mDirectory).command(mCmd).redirectErrorStream(true).start();
			InputStreamReader reader = new InputStreamReader(mProc.getInputStream());
			BufferedReader buf = new BufferedReader(reader);
			String line = null;
			while((line = buf.readLine()) != null)
			{
				if(mLogOutput)
					Log.d(TAG, line);
			}
			// waitFor runs only after the output reached end of stream; any exception instead is
			// logged and call() returns null.
			return mProc.waitFor();
		}
		catch(Exception e)
		{
			Log.e(TAG, e.toString());
		}
		finally
		{
			killProcess();
		}
		
		return null;
	}
	
	void killProcess()
	{
		if(mProc != null)
		{
			Log.d(TAG, "destroying");
			mProc.destroy();
			// Clearing mProc makes any later call a no-op.
			mProc = null;
		}
	}
}
