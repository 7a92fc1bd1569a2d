package com.teltavik.scanner.common.executor;

import android.os.AsyncTask;

/**
 * Runs an {@link AsyncTask} with its arguments.
 */
public interface AsyncTaskExecInterface {

	<T> void execute(AsyncTask<T, ?, ?> task, T... args);

}
