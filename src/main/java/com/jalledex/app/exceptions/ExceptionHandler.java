package com.jalledex.app.exceptions;

import android.content.Context;
import android.os.Process;
import android.util.Log;

/**
 * Logs an uncaught exception, then hands it to the handler that was installed before (ACRA's,
 * which reports it); with none, the process is killed.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "ExceptionHandler";

	private final Thread.UncaughtExceptionHandler mPrevious;

	public ExceptionHandler(Context context, Thread.UncaughtExceptionHandler previous) {
		// ThruApplication.init installs one per call: chain to what the first one wrapped
		if (previous instanceof ExceptionHandler)
			previous = ((ExceptionHandler) previous).mPrevious;
		mPrevious = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "Uncaught exception in thread " + thread.getName(), ex);
		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, ex);
		} else {
			Process.killProcess(Process.myPid());
			System.exit(10);
		}
	}
}
