package com.teltavik.scanner.common.executor;

import android.os.AsyncTask;

/**
 * Builds the {@link AsyncTaskExecInterface} that runs tasks on the shared thread pool, so that
 * lookups do not queue behind one another.
 */
public final class AsyncTaskExecManager {

	public AsyncTaskExecInterface build() {
		return new AsyncTaskExecInterface() {
			@Override
			public <T> void execute(AsyncTask<T, ?, ?> task, T... args) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
			}
		};
	}

}
