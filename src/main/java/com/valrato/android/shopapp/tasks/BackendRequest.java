package com.valrato.android.shopapp.tasks;

import com.valrato.android.shopapp.AppLog;

/**
 * Message queued on the BackendManager, with an error flag and an optional
 * detail. Only error messages may carry a detail.
 */
public class BackendRequest {

	final BackendManager backendManager;
	
	private final String message;
	private final boolean isError;
	private final String detail;

	public boolean isError() {
		return isError;
	}

	public String getMessage() {
		return message;
	}

	public String getDetail() {
		return detail;
	}

	public BackendRequest(BackendManager bm, String message, boolean isError) {
		// Detail is null here, which the check in the four-argument constructor accepts for plain
		// messages and errors alike.
		this(bm, message, isError, null);
	}
	
	public BackendRequest(BackendManager bm, String message, boolean isError, String detail){
		this.backendManager = bm;
		// A non-error message with a detail fails this assertion.
		AppLog.assertTrue(isError || detail == null);
		this.message = message;
		this.isError = isError;
		this.detail = detail;
	}
}
