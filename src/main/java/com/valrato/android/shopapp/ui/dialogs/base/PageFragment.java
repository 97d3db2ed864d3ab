package com.valrato.android.shopapp.ui.dialogs.base;

import android.support.v4.app.Fragment;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.ui.TwiceFragment;

/**
 * A single page shown inside the ContentsFragment of a FrameFragment dialog.
 */
public abstract class PageFragment extends TwiceFragment {
	
	@Override
	public void onResume() {
		super.onResume();

		startingUp = false;
		
		if (delayedDismiss) {
			dismiss(delayedDismissFrame);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		startingUp = true;
	}

	/**
	 * True before the first onResume and again after every onPause. Dismiss requests made during
	 * that time wait for onResume.
	 */
	private boolean startingUp = true;
	private boolean delayedDismiss = false;
	private boolean delayedDismissFrame = false;

	public ContentsFragment getContentsFragment() {
		return getContentsFragment(true);
	}

	// Note: the Contents can go away underneath us.
	// Pass false where a missing parent is expected, so no error gets logged.
	protected ContentsFragment getContentsFragment(boolean shouldNotBeNull) {
		final Fragment p = getParentFragment();
		ContentsFragment ret = null;
		
		// Returns null when the parent is not a ContentsFragment, including when it has already
		// gone away.
		if (p != null && p instanceof ContentsFragment) {
			ret = (ContentsFragment)p;
		}
		else if (shouldNotBeNull) {
			AppLog.error("PageFragment.getContentsFragment() had no ContentsFragment parent! " + p);
		}
		
		return ret;
	}
	
	/**
	 * If not in ready-for-input state, wait for onResume to dismiss.
	 */
	public void dismiss(boolean dismissFrame) {
		if (startingUp) {
			delayedDismiss = true;
			delayedDismissFrame |= dismissFrame; // Don't stomp on a previous request to dismiss frame, if one existed...
		}
		else {
			delayedDismiss = false;
			delayedDismissFrame = false;
			if (dismissFrame) {
				// Dismissing the frame asserts that it was the top frame. Otherwise only the page
				// steps back, as the back button would.
				AppLog.assertTrue(FrameFragment.dismissIfIsTop(getTwiceActivity().getSupportFragmentManager(), getContentsFragment().getFrameFragment()));
			}
			else {
				getContentsFragment().getBackButton().defaultBackEvent();
			}
		}
	}
}
