package com.valrato.android.shopapp;

class TwiceActivity$8 implements Runnable {
	final TwiceActivity activity;

	TwiceActivity$8(final TwiceActivity _a){
		activity = _a;
	}

	
	@Override
	public void run(){		
	
		// Errors, including running out of memory, are printed and swallowed. The final log line
		// runs either way.
		try {		
			activity.checkHockeyApp();
		} catch (OutOfMemoryError oom){
			oom.printStackTrace(System.err);
		} catch (Exception e){
			e.printStackTrace(System.err);
		}
		AppLog.dumpThrowable(new Exception("checkedForCrashes"));									}									
}
