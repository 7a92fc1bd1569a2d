/*
 * Pairs a history row id with the scan's text and time, and carries a deletion mark that lives
 * only in memory; HistoryManager never stores it.
 */
package com.teltavik.scanner.history;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.teltavik.scanner.result.ResultContainer;

/**
 * One saved scan of the history.
 */
public final class HistoryItem {

	private final long mId;
	private final ResultContainer mResult;
	private boolean isMarkedForDeletion = false;

	HistoryItem(long id, ResultContainer result) {
		mId = id;
		mResult = result;
	}

	public long getId() {
		return mId;
	}

	public ResultContainer getResult() {
		return mResult;
	}

	/**
	 * @return the scan's text parsed as ResultHandlerFactory parses it, from the text alone
	 */
	public ParsedResult getParsedResult() {
		// Each call builds and parses a new Result with no bytes or points, so a list row pays for
		// one parse each time it renders.
		return ResultParser.parseResult(new Result(mResult.getText(), null, null, BarcodeFormat.QR_CODE, mResult.getTimestamp()));
	}

	public boolean isMarkedForDeletion() {
		return isMarkedForDeletion;
	}

	public void setMarkedForDeletion(boolean marked) {
		isMarkedForDeletion = marked;
	}
}
