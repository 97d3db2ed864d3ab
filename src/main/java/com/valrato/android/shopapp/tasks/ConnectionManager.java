package com.valrato.android.shopapp.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.LogLevel;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.api.request.RequestState;

/**
 * ConnectionManager periodically checks the network state and tracks request
 * successes and failures to decide whether to force offline mode.
 *
 */
public class ConnectionManager implements Runnable {
	
	protected int failureCount = 0;
	protected long firstFailureTime = 0;
	protected volatile boolean forcedOffline = false;

	protected final BackendManager backendManager;
	
	private volatile boolean offline = false;
	private boolean offlineNoticeShowing = false;
    
    /**
	 * Creates the connection tracker.
	 */
	public ConnectionManager(BackendManager bm) {
		backendManager = bm;
	}

   /**
	 * Call when a task is completed to signal whether the task succeeded or failed.
	 */
	public synchronized void onTaskResult(RequestState state) {
		if (state == RequestState.SUCCESS) {
			failureCount = 0;
			// The next failure resets this, because failureCount is 0 again.
			firstFailureTime = Long.MAX_VALUE;
			forcedOffline = false;
		} else {
			// Time is measured from the first failure in the current run of failures.
			if (failureCount == 0) // This is the first failure in a potential sequence.
				firstFailureTime = System.currentTimeMillis();
			failureCount++;
		}
		
		// Both limits must be passed. For example, with 3 retries and a 10 s timeout, a 4th
		// failure 12 s after the first forces offline mode. Only a success clears it.
		if (failureCount > GlobalContext.getInstance().getMaxRetries()) {
			//We've failed a few times in a row. Have we failed over a reasonable period of time?
			if (System.currentTimeMillis() - firstFailureTime > GlobalContext.getInstance().getRequestTimeoutMs()) {
				// We've been failing a lot over a long time.
				forcedOffline = true;
			}
		}
	}
    
	@Override
	public void run() {
		// Runs on the scheduler every 333 ms. offline is written there and read by isOffline.
		ConnectivityManager cm = (ConnectivityManager)backendManager.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo info = cm.getActiveNetworkInfo();
		// true when forced offline or when no network is connected
		boolean offline = !((!forcedOffline) && (info != null && info.isConnected()));
		if (this.offline != offline) {
			AppLog.log("ConnectionManager connected: " + this.offline + "=>" + offline, LogLevel.TWO);
		}
		this.offline = offline;
	}
	

	/**
	 * @return {@code true} if the last check found the app forced offline or
	 * without a connected network, {@code false} otherwise.
	 */
	public boolean isOffline() {
		return offline;
	}
	
	/**
	 * Debug summary of the failure run, the forced-offline flag and the last check's result.
	 */
	public String describe() {
		return "failureCount=" + failureCount + " forcedOffline=" + forcedOffline + " offline=" + offline;
	}
	
	/**
	 * Set false by OfflineNotificationScreen when the offline notice goes away.
	 */
	public void setOfflineNoticeShowing(boolean showing) {
		offlineNoticeShowing = showing;
	}
	

}
