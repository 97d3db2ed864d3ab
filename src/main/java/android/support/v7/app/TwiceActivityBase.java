/*
 * Gives every subclass activity one helper, showMessage, which pops up a short toast with the
 * given text over the current screen.
 */
package android.support.v7.app;

import android.widget.Toast;

/**
 * Base of the app's activities: appcompat's action bar activity plus a short message to the user.
 */
public class TwiceActivityBase extends ActionBarActivity {

	/**
	 * Shows the message briefly as a toast.
	 */
	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
