/*
 * Runs background lookups of extra information for a scanned result. maybeInvokeRetrieval starts
 * two retrievers for URI results and nothing for other result types. Each task calls its
 * subclass's retrieveSupplementalInfo off the UI thread. IOExceptions are printed and swallowed,
 * so a failed lookup just ends with no callback from this class.
 */
package com.teltavik.scanner.result.fetch;

import android.content.Context;
import android.os.AsyncTask;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.teltavik.scanner.common.executor.AsyncTaskExecInterface;
import com.teltavik.scanner.common.executor.AsyncTaskExecManager;

import java.io.IOException;

public abstract class InfoRetriever extends AsyncTask<Object, Object, Object> {
	public static interface IInfoRetrievalListener{
		public void onTitleReceived(String aTitle);
		public void onInfoReceived(String anInfo);
	}
	
	
	/**
	 * Builds a new executor on each call. For a URI result it queues two independent tasks, one
	 * for general info and one for the title, both sharing aListener; any other result type
	 * returns without starting anything.
	 */
	public static void maybeInvokeRetrieval(IInfoRetrievalListener aListener,ParsedResult aRes,Context ctx){
		AsyncTaskExecInterface execUtil = new AsyncTaskExecManager().build();
		if(aRes instanceof URIParsedResult){
			execUtil.execute(new URIResultInfoRetriever(aListener,(URIParsedResult)aRes,ctx));
			execUtil.execute(new TitleRetriever(aListener,(URIParsedResult)aRes));
		}
	}
	
	/**
	 * Subclass hook that does the actual lookup on the worker thread; it may throw IOException,
	 * which doInBackground catches.
	 */
	abstract void retrieveSupplementalInfo() throws IOException;
	
	@Override
	public final Object doInBackground(Object... params) {
		try {
			// Any IOException stops only this task: the trace is printed and null is returned as
			// the task result.
			retrieveSupplementalInfo();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Final and empty, so subclasses cannot use the post-execute step to report a result to the UI
     * thread.
     */
    @Override
    final protected void onPostExecute(Object result) {
    	// Do nothing
    }
	
}
