package com.jalledex.app.schedule;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the tasks one at a time, in the order given, on a background thread; execute() does not
 * wait. A Process handed in is run(), not started.
 */
public class SerialExecutor implements Executor {

	private static SerialExecutor sInstance;

	private final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
	private final Executor mExecutor = Executors.newCachedThreadPool();
	private Runnable mActive;

	private SerialExecutor() {
	}

	public static synchronized SerialExecutor getInstance() {
		if (sInstance == null)
			sInstance = new SerialExecutor();
		return sInstance;
	}

	@Override
	public synchronized void execute(final Runnable r) {
		mTasks.offer(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					scheduleNext();
				}
			}
		});
		if (mActive == null)
			scheduleNext();
	}

	private synchronized void scheduleNext() {
		if ((mActive = mTasks.poll()) != null)
			mExecutor.execute(mActive);
	}
}
