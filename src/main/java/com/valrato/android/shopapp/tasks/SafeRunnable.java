/*
 * Wraps an action so it runs at background priority on whichever thread executes the wrapper;
 * exceptions from the action are not caught and reach that thread.
 */
package com.valrato.android.shopapp.tasks;

import android.os.Process;

class SafeRunnable
implements Runnable {
	final BackendManager backendManager;
	private final Runnable action;

	SafeRunnable(BackendManager backendManager, Runnable action) {
		this.backendManager = backendManager;
		this.action = action;
	}

	@Override
	public void run() {
		// 19 is the lowest thread priority. It stays set on the running thread after the action
		// returns.
		Process.setThreadPriority(19);
		this.action.run();
	}
}
