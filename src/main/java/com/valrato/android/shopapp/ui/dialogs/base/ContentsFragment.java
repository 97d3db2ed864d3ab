/*
 * Builds a dialog's content area: a title bar with back and next button child fragments on either
 * side, and a page fragment below, all held by the child fragment manager. onCreateView picks the
 * page class from saved state or arguments, adds whichever children are missing in one
 * transaction, and installs a layout listener that keeps the title centered. changePageTo swaps
 * the page with slide animations and a back stack entry, which the back button's default action
 * can later pop. onDestroyView tells the dialogs manager the page is gone unless callers asked
 * beforehand to skip that notice.
 */
package com.valrato.android.shopapp.ui.dialogs.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

/**
 * Used as a content frame for dialogs: a title bar with back and next buttons above the current page.
 * The parent frame, if any, is a FrameFragment
 * @see FrameFragment
 * @see BackButtonFragment
 */
public class ContentsFragment extends TwiceFragment {

	public static final String BUNDLE_KEY_TRUE_WHITE_NAVBAR = "bundle_true_white_navbar";
	public static final String FRAGMENT_TAG = "FRAG_DIALOG_CONTENTS";
	protected static final String PAGE_FRAGMENT_TAG = "FRAG_TAG_PAGE_CHILD";
	
	/**
	 * May be set by changePageTo before any view exists; onCreateView then keeps it instead of
	 * reading saved state or arguments.
	 */
	protected Class<? extends PageFragment> currentPage = null;
	
	// set up in onCreateView
	DialogType dialogType = null;
	protected BackButtonFragment backFragment;
	protected NextButtonFragment nextFragment;
	protected TwiceTextView title;
	protected View titleBarExceptBackButton;
	protected View titleBarHr;
	
	/**
	 * Raised by incrementSkipPageGoneCallCount and used up one at a time in onDestroyView; guarded
	 * by this object's lock.
	 */
	int skipPageGoneCallCount = 0;

	/**
	 * Taken from the parent in onCreateView and cleared in onDestroyView, so getFrameFragment
	 * returns null outside a view's lifetime or when the parent is not a FrameFragment.
	 */
	FrameFragment lastParentFrame = null;

	public BackButtonFragment getBackButton() {
		return backFragment;
	}
	
	public NextButtonFragment getNextButton() {
		return nextFragment; 
	} 
	
	public void setTitle(String msg) {
		this.title.setText(msg);
		
	}
	
	/**
	 * Each call suppresses exactly one later onContentsPageGone notice from onDestroyView.
	 */
	public synchronized void incrementSkipPageGoneCallCount() {
		skipPageGoneCallCount ++;
	}
	
	@Override
	public void onDestroyView() {
		// The listener was added to this view's observer in onCreateView, so it is removed while
		// the view is still reachable.
		if (getView() != null) getView().getViewTreeObserver().removeGlobalOnLayoutListener(spacerListener);
		super.onDestroyView();
		synchronized(this) {
			// The notification is skipped only when the count is positive at destroy time, and
			// only a skipped notification uses up one count, so it never goes below zero.
			if (skipPageGoneCallCount <= 0) {
				// Besides a zero count, the notice needs a dialog type from the arguments and an
				// activity that is not stopped.
				if (dialogType!= null && (!getTwiceActivity().isStopped()))
					getTwiceActivity().getUIManager().getDialogsManager().onContentsPageGone(dialogType);
			} else {
				skipPageGoneCallCount--;
			}
		}
		lastParentFrame = null;
		// With this false, changePageTo after the view is gone only records the class for the next
		// onCreateView.
		viewCreated = false;
	}
	
	boolean viewCreated = false;
	/** Added to the window's observer with each view; onDestroyView takes it off again. */
	OnGlobalLayoutListener spacerListener = null;
	@Override
	public View onCreateView( LayoutInflater inflater,  ViewGroup container,
							  Bundle savedInstanceState) {
		
		View mainView = super.onCreateView(inflater, container, savedInstanceState);
		if (mainView == null) {
			return mainView;
		}
		
		if (getArguments() != null && getArguments().containsKey("bundle_dialog_type")) {
			this.dialogType = (DialogType)getArguments().getSerializable("bundle_dialog_type");
		}
		Fragment parentFrag = getParentFragment();
		if (parentFrag != null && parentFrag instanceof FrameFragment) {
			getTwiceActivity().getUIManager().getDialogsManager().syncManagerLaunchedStatusFor((FrameFragment)parentFrag, dialogType);
			lastParentFrame= (FrameFragment)parentFrag;
		} else {
			lastParentFrame = null;
		}
		
		// the saved state takes precedence over the arguments
		for (final Bundle b : new Bundle[] {savedInstanceState, getArguments()}) {
			// A page already chosen, whether from the previous bundle or an earlier changePageTo,
			// wins over everything later in the array.
			if (currentPage != null) {
				break;
			}
			if (b != null && b.containsKey("bundle_dialog_page")) {
				try {
					// Reads back the name that onSaveInstanceState wrote, or a name the caller put
					// in the arguments.
					currentPage = (Class<? extends PageFragment>) Class.forName(b.getString("bundle_dialog_page"));
				} catch (ClassNotFoundException e) {
					throw new RuntimeException("Bad page class name saved to FrameFragment", e);
				}
			}
		}

		if (currentPage == null) {
			throw new IllegalStateException("No Page specified for TwiceDialogContentsFragment");
		}
		
		
		this.title = (TwiceTextView) mainView.findViewById(R.id.dialog_title);
		
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Records whether any add was queued, so an empty transaction is never committed.
		boolean touched = false;
		// After recreation the child manager restores its fragments, so looking them up by tag
		// first avoids adding duplicates.
		backFragment = (BackButtonFragment)getChildFragmentManager().findFragmentByTag(BackButtonFragment.FRAG_TAG);
		if (backFragment == null) {
			backFragment = new BackButtonFragment();
			ft.add(R.id.dialog_back_button, backFragment, BackButtonFragment.FRAG_TAG);
			touched = true;
		}
		
		this.nextFragment = (NextButtonFragment)getChildFragmentManager().findFragmentByTag("frag_next_button");
		if (nextFragment == null) {
			nextFragment = new NextButtonFragment();
			ft.add(R.id.dialog_next_button, nextFragment, "frag_next_button");
			touched = true;
		}
		
		// A restored page keeps its own arguments; only a newly created one receives this
		// fragment's arguments.
		PageFragment initialPage = getPageFragment();
		if (initialPage == null) {
			initialPage = instantiatePage(currentPage, getArguments());
			ft.add(R.id.dialog_contents_frame, initialPage, PAGE_FRAGMENT_TAG);
			touched = true;
			
		}
		// A mismatch is only logged; the restored page stays on screen.
		if (initialPage!= null && currentPage != null && (!initialPage.getClass().getCanonicalName().equals(currentPage.getCanonicalName()))) {
			AppLog.error("initialPage's class name disagrees with \"currentPage\": " + initialPage.getClass().getName() + " " + currentPage.getName());	
		}
		if (touched) {
			// Commits even if state was already saved, accepting that these adds may be lost then.
			ft.commitAllowingStateLoss();
		}

		if (this.getArguments() != null && this.getArguments().getBoolean(BUNDLE_KEY_TRUE_WHITE_NAVBAR, false)) {
			View titleBar = mainView.findViewById(R.id.dialog_title_bar);
			titleBar.setBackgroundColor(this.getTwiceActivity().getResources().getColor(android.R.color.white));
		}
		
		final FrameLayout backFrame = (FrameLayout)mainView.findViewById(R.id.dialog_back_button);
		final FrameLayout nextFrame = (FrameLayout)mainView.findViewById(R.id.dialog_next_button);
		final View backSpacer = mainView.findViewById(R.id.dialog_back_spacer);
		final android.widget.LinearLayout.LayoutParams backSpacerParams = (LinearLayout.LayoutParams)backSpacer.getLayoutParams();
		final View nextSpacer = mainView.findViewById(R.id.dialog_next_spacer);
		final android.widget.LinearLayout.LayoutParams nextSpacerParams = (LinearLayout.LayoutParams)nextSpacer.getLayoutParams();
		
		// keeps the title centered by padding the narrower button side with a spacer
		mainView.getViewTreeObserver().addOnGlobalLayoutListener(spacerListener = new OnGlobalLayoutListener() {
			// Both start at 0, so the first layout with nonzero widths triggers an adjustment.
			int lastBackWidth = 0;
			int lastNextWidth = 0;
			@Override
			public void onGlobalLayout() {
				boolean anythingHappened = false;
				
				int backWidth = backFrame.getWidth();
				if (backWidth != lastBackWidth) {
					lastBackWidth = backWidth;
					anythingHappened = true;
				}
				
				int nextWidth = nextFrame.getWidth();
				if (nextWidth != lastNextWidth) {
					lastNextWidth = nextWidth;
					anythingHappened = true;
				}

				if (anythingHappened) {
					// Pads the narrower side so both sides are equally wide; for example, back 120
					// and next 40 gives a next spacer of 80 and a back spacer of 0, while equal
					// widths give both spacers 0.
					if (backWidth > nextWidth) {
						backSpacerParams.width = 0;
						nextSpacerParams.width = backWidth - nextWidth;
					} else {
						nextSpacerParams.width = 0;
						backSpacerParams.width = nextWidth - backWidth;
					}
					nextSpacer.setLayoutParams(nextSpacerParams);
					backSpacer.setLayoutParams(backSpacerParams);
				}
				
			}
			
		});
		
		titleBarExceptBackButton = mainView.findViewById(R.id.dialog_title_bar_except_back_button);
		titleBarHr = mainView.findViewById(R.id.dialog_hr);
		
		viewCreated = true;
		return mainView;
	}

	PageFragment getPageFragment() {
		return (PageFragment) getChildFragmentManager().findFragmentByTag(PAGE_FRAGMENT_TAG); 
	}

	/** Just hides all controls except for the back button, and others at the main title bar/row.
	 */
	public void hideTitleExceptForBack() {
		// Posts the change to the UI thread, so callers on other threads can use it; it reads the
		// title bar views set in onCreateView.
		UIRun.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				titleBarHr.setVisibility(View.GONE);
				titleBarExceptBackButton.setVisibility(View.GONE);
			}			
		});
	}
	
	public Class<? extends PageFragment> getCurrentPage() {
		return currentPage;
	}
	
	@Override 
	public void onSaveInstanceState(Bundle outState) {
		if (currentPage != null) {
			// Stored as the canonical name, which onCreateView passes to Class.forName.
			outState.putString("bundle_dialog_page", currentPage.getCanonicalName());
		} else {
			AppLog.error("ContentsFragment.onSaveInstanceState in trouble - null currentPage");
		}
		super.onSaveInstanceState(outState);
	}
	
	protected PageFragment instantiatePage(Class<? extends PageFragment> clz, Bundle dataBundle) {
		PageFragment newPage;
		try {
			// Needs an accessible no-argument constructor; any failure is rethrown unchecked.
			newPage = clz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Bad page class type passed to TwiceDialogContentsFragment", e);
		}
		newPage.setArguments(dataBundle);
		return newPage;
	}


	/**
	 * Changes to the given page, passing it this fragment's arguments.
	 * 
	 * @param newPage
	 * @return this fragment
	 */
	public ContentsFragment changePageTo(Class<? extends PageFragment> newPage) {
		return changePageTo(newPage, getArguments());
	}
	/**
	 * 
	 * @param newPage
	 * @param dataBundle - arguments for the new page
	 * @return this fragment
	 */
	public ContentsFragment changePageTo(Class<? extends PageFragment> newPage, Bundle dataBundle) {
		AppLog.assertTrue(newPage != null);
		currentPage = newPage;
		// Without a view only the class is recorded, and onCreateView later builds the page with
		// this fragment's arguments rather than dataBundle.
		if (viewCreated) {
			PageFragment newPageFrag = instantiatePage(newPage, dataBundle);
			FragmentManager fm = getChildFragmentManager();
			// The back stack entry lets the back button's default action find a non-empty stack
			// here and return to the previous page, playing the reverse slide animations.
			fm.beginTransaction().setCustomAnimations(R.anim.ui_dialogs_base_p_slide_in_from_right, R.anim.ui_dialogs_base_p_slide_out_to_left, 
							R.anim.ui_dialogs_base_p_slide_in_from_left, R.anim.ui_dialogs_base_p_slide_out_to_right)
				.replace(R.id.dialog_contents_frame, newPageFrag, PAGE_FRAGMENT_TAG).addToBackStack(null).commitAllowingStateLoss(); 
			
		}	
		return this;
	}

	@Override
	public int getLayoutId() {
		return R.layout.ui_dialogs_base_contents_fragment;
	}

	public FrameFragment getFrameFragment() {
		return lastParentFrame;
	}

	
}
