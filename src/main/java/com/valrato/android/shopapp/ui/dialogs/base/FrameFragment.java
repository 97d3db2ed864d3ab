/*
 * A DialogFragment that acts as a frame: it hosts one ContentsFragment child, which shows the
 * PageFragment class recorded in the frame's arguments or saved state. The static popup() records
 * the page name in the args, removes the current top frame unless told not to, and shows the new
 * frame in a back-stack transaction named FRAG_BACKSTACK_TAG. onCreateView restores the page,
 * height override and fullscreen flag and adds the contents. onStart sizes the window and places
 * it with a vertical margin, which an activity height listener (registered only while resumed)
 * animates frame by frame. The back key is routed through its own key listener to the contents'
 * back button.
 */
package com.valrato.android.shopapp.ui.dialogs.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.nineoldandroids.animation.TimeAnimator;
import com.nineoldandroids.animation.TimeAnimator.TimeListener;
import com.valrato.android.R;
import com.valrato.android.shopapp.ActivityHeightListener;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.TwiceActivity;

/**
 * Base for all "dialogs" (including various animations between "pages").
 * 
 * All Dialog pages use this "base" fragment, even if they span the width of the screen.
 * 
 * The frame only stores its parameters (as args) and hosts a single "contents" child fragment.
 * 
 * Use these functions instead of show():
 * 
 	public static FrameFragment popup(FragmentManager fm, Class<? extends PageFragment> pageClass);
 	public static boolean dismissIfTopShowing(FragmentManager fm, Class<? extends PageFragment> pageClass);
 	public static void dismissAll(FragmentManager fm);
 */
public class FrameFragment extends DialogFragment implements ActivityHeightListener {
	/**
	 * When true, onStart zeroes both window sizes, which means MATCH_PARENT and a vertical margin
	 * of 0.
	 */
	private boolean fullscreen = false;

	/**
	 * Margin fraction moved per second; a 16 ms frame moves the margin by 3.33 * 16 / 1000, about
	 * 0.053.
	 */
	public static final float WINDOW_ANIMATION_SPEED = 3.33f;
	public static final String BUNDLE_KEY_PAGE = "bundle_dialog_page";
	public static final String BUNDLE_KEY_OVERRIDE_HEIGHT = "bundle_override_height";
	public static final String BUNDLE_KEY_FULLSCREEN = "bundle_fullscreen";
	/**
	 * Only the presence of this key in popup's args matters: it leaves the frame below in place
	 * instead of removing it.
	 */
	public static final String BUNDLE_KEY_ALLOW_WINDOWS_UNDER = "bundle_windows_under";

	/**
	 * Every popup uses this back-stack entry name, and popTopFrame and dismissAll pop by it.
	 */
	public static final String FRAG_BACKSTACK_TAG = "b_twice_dialog";
	/**
	 * Every frame is shown under this one tag, which getTopFrame looks up.
	 */
	public static final String FRAGMENT_TAG = "FRAG_DIALOG_FRAME";

	/**
	 * Window size set in onStart; 0 means MATCH_PARENT in that dimension, and a heightPixels of 0
	 * or less marks a full-height window with margin 0.
	 */
	int widthPixels = 0, heightPixels = 0;

	/**
	 * Set once by popup, or restored in onCreateView from saved state and then from args.
	 */
	Class<? extends PageFragment> initialPageClass = null;

	/**
	 * -1 means no override; any value of 0 or more replaces the dialog_height dimension in
	 * onStart.
	 */
	private int overrideHeight = -1;
	// These are vertical margin fractions.  centered = 0.5f
	private float MIN_VERTICAL_MARGIN = 0.1f;
	/**
	 * The target is where the animator heads; the current value is the one last written to the
	 * window's verticalMargin.
	 */
	float targetVerticalMargin = .5f, currentVerticalMargin = targetVerticalMargin;
	/**
	 * Non-null only while an animation runs; the listener clears it when the target is reached.
	 */
	TimeAnimator verticalMarginAnimator = null;

	/**
	 * Debug text: whether the view is null, then the page's canonical name, cut to its last 20
	 * characters when 20 or longer, or "null".
	 */
	public String getInitialPageClassDisplay() {
		return (getView() == null) + " " + (initialPageClass == null ?
				"null" :
				(initialPageClass.getCanonicalName().length() < 20 ?
						initialPageClass.getCanonicalName() :
						initialPageClass.getCanonicalName().substring(initialPageClass.getCanonicalName().length() - 20)));
	}

	private void setInitialPageClass(Class<? extends PageFragment> pc) {
		// Precondition: the page class may be set only once per frame.
		AppLog.assertTrue(initialPageClass == null);
		initialPageClass = pc;
	}

	/**
	 * Null until onCreateView's transaction has added the child, and callers check for that.
	 */
	public ContentsFragment getContents() {
		return (ContentsFragment)getChildFragmentManager().findFragmentByTag("FRAG_DIALOG_CONTENTS");
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Intercept the back button here -- screw you, Fragment system -- we'll do it ourselves, thank you very much!
    	setCancelable(false);

	    getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            // These flags live in the listener and persist across key events for as long as this
            // dialog exists.
            boolean shiftDown = false;
            boolean ctrlDown = false;

		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                final com.valrato.android.shopapp.TwiceActivity activity = (com.valrato.android.shopapp.TwiceActivity) getActivity();
                boolean ret = false;
                if (activity != null) {
                    // Left shift and left bracket are tracked as held while their last event was a
                    // down action.
                    if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) {
                        shiftDown = event.getAction() == KeyEvent.ACTION_DOWN;
                    } else if (keyCode == KeyEvent.KEYCODE_LEFT_BRACKET) {
                        ctrlDown = event.getAction() == KeyEvent.ACTION_DOWN;
                    }

                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // With both keys held, back dismisses the whole dialog; the back event
                            // below still runs afterwards.
                            if (shiftDown && ctrlDown) {
                                getDialog().dismiss();
                            }

                            // A null anywhere in this chain (no contents yet, no back button)
                            // falls through to the static default back event.
                            try {
                                getContents().getBackButton().triggerBackEvent();
                            }
                            catch (NullPointerException e) {
                                BackButtonFragment.staticDefaultBackEvent(FrameFragment.this, activity);
                            }
                            // Back is always consumed, so the system's own back handling never
                            // sees it.
                            ret = true;
                        } else {
                            // Other keys are forwarded to the activity only on key down; up events
                            // return false.
                            ret = activity.handleKeyEvent(keyCode, event, false);
                        }
                    }
                }
		    	return ret;
		    }
	    });
	    
    	{
    		// First pass searches the saved state, second pass the args; the loop stops as soon as
    		// a class is found and does not run if popup already set one.
    		Bundle searchIn = savedInstanceState;
    		// Look for a class name in savedInstanceState, and if not found, look in args
    		for (int maxTimes = 0 ; maxTimes < 2 && initialPageClass == null ; ++maxTimes, searchIn = getArguments()) {
    			if (searchIn != null && searchIn.containsKey(BUNDLE_KEY_PAGE)) {
    				try {
	    	    		initialPageClass = (Class<? extends PageFragment>) Class.forName(searchIn.getString(BUNDLE_KEY_PAGE));
    				}
    				catch (ClassNotFoundException e) {
    					// This really should never happen, since BUNDLE_KEY_PAGE comes from a class
    					throw new RuntimeException("Bad page class name saved to FrameFragment", e);
    				}
    			}
    		}
    	}
    	
    	{	// Get any instructions for size, where size overrides the specified page's size-setting
    		// Saved state wins over args; if neither has the key, the override stays -1.
    		if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_OVERRIDE_HEIGHT)) {
    			overrideHeight = savedInstanceState.getInt(BUNDLE_KEY_OVERRIDE_HEIGHT, -1);
    		}
    		else if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_OVERRIDE_HEIGHT)) {
    			overrideHeight = getArguments().getInt(BUNDLE_KEY_OVERRIDE_HEIGHT, -1);
    		}
    		else {
    			overrideHeight = -1;
    		}
    	}
    	
    	{
    		// Same order of precedence as the height: saved state, then args, then false.
    		if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_FULLSCREEN)) {
    			fullscreen = savedInstanceState.getBoolean(BUNDLE_KEY_FULLSCREEN);
    		}
    		else if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_FULLSCREEN)) {
    			fullscreen = getArguments().getBoolean(BUNDLE_KEY_FULLSCREEN);
    		}
    		else {
    			fullscreen = false;
    		}
    	}
    	
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.ui_dialogs_base_p_empty_frame, container, false);
        
        // After recreation the child manager brings back the existing contents, so a new one is
        // only built the first time; it gets the frame's args.
        ContentsFragment frag = (ContentsFragment)getChildFragmentManager().findFragmentByTag("FRAG_DIALOG_CONTENTS");
    	if (frag == null) {
    		frag = new ContentsFragment();
    		frag.setArguments(getArguments());
    		frag.changePageTo(initialPageClass);
        	// commitAllowingStateLoss lets the add go through even after the state was saved.
        	getChildFragmentManager().beginTransaction().add(R.id.empty_frame, frag, "FRAG_DIALOG_CONTENTS").commitAllowingStateLoss();
    	}

        return root;
    }

	@Override
	public Dialog onCreateDialog(Bundle b) {
	    // Translucent, title-less, transparent, wrap-content and centred; onStart later replaces
	    // the size and gravity.
	    Dialog ret = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
	    ColorDrawable c = new ColorDrawable(Color.TRANSPARENT);
	    ret.getWindow().setBackgroundDrawable(c);
	    LayoutParams lp = ret.getWindow().getAttributes();
	    lp.width = LayoutParams.WRAP_CONTENT;
	    lp.height = LayoutParams.WRAP_CONTENT;
	    lp.gravity = Gravity.CENTER;
	    ret.getWindow().setAttributes(lp);
	    return ret;
	}
    
    /**
     * Only starts an animator when none is running; a running one reads targetVerticalMargin each
     * frame, so changing the field redirects it.
     */
    public void setTargetVerticalMarginAndAnimate(float newTarg) {
    	// Targets below MIN_VERTICAL_MARGIN are raised to it, except for a full-height window
    	// (heightPixels 0), which keeps the margin of 0 that onStart gives it.
    	targetVerticalMargin = heightPixels <= 0 ? newTarg : Math.max(newTarg, MIN_VERTICAL_MARGIN);

    	if (targetVerticalMargin != currentVerticalMargin) {
    		if (verticalMarginAnimator == null) {
    			restartVerticalMarginAnimator();
    		}
    	}
    }

    /**
     * The null check under synchronized keeps a single animator; with no dialog it returns and the
     * margin stays put until the next call.
     */
    private synchronized void restartVerticalMarginAnimator() {
    	if (verticalMarginAnimator != null) return;
    	
    	final Dialog d = getDialog();
    	if (d == null) {
    		return;
    	}

    	// The attributes object is captured once and rewritten on every frame.
    	final LayoutParams lp = d.getWindow().getAttributes();
    	verticalMarginAnimator = new TimeAnimator();
    	verticalMarginAnimator.setTimeListener(new TimeListener() {
			@Override
			public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
				// Steps toward the target by at most speed per frame, e.g. current 0.5, target
				// 0.2, delta 16 ms: speed 0.053 is below 0.3, so current becomes 0.447; once the
				// remaining gap is smaller than a step it snaps exactly to the target.
				float dis = targetVerticalMargin - currentVerticalMargin;
				float speed = WINDOW_ANIMATION_SPEED * (float)deltaTime / 1000f;
				boolean end = speed > Math.abs(dis);
				dis = end ? dis : (dis < 0 ? -speed : speed);
				
				currentVerticalMargin += dis;
				if (end) {
					// Cancelling and nulling the field lets setTargetVerticalMarginAndAnimate
					// start a fresh animator later.
					verticalMarginAnimator.cancel();
					verticalMarginAnimator.setTimeListener(null);
					verticalMarginAnimator = null;
				}
				
				lp.verticalMargin = currentVerticalMargin;
				d.getWindow().setAttributes(lp);
			}
    	});
    	verticalMarginAnimator.start();
    }
    
	@Override
	public void onStart() {
		super.onStart();

		Window w = getDialog().getWindow();
		w.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// Defaults come from dimension resources; an override then replaces the height, and
		// fullscreen zeroes both.
		widthPixels = getResources().getDimensionPixelSize(R.dimen.dialog_width);
		heightPixels = getResources().getDimensionPixelSize(R.dimen.dialog_height);
		
		if (overrideHeight >= 0) {
			heightPixels = overrideHeight;
		}
		
		if (fullscreen) {
			this.widthPixels = 0;
			this.heightPixels = 0;
		}
		
	    w.setLayout(this.widthPixels == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : this.widthPixels,
	    			this.heightPixels == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : this.heightPixels);
	    
	    ((TwiceActivity)getActivity()).getUIManager().onDialogTakeover();

	    int scrimColor = ((TwiceActivity) getActivity()).getUIManager().getActionBarDelegate().getScrimColor();
	    // The scrim must be alpha only, with RGB 0; its alpha becomes the dim amount, e.g.
	    // 0x80000000 gives 128/255, about 0.50.
	    AppLog.assertTrue((scrimColor & 0x00ffffff) == 0);
	    
	    w.addFlags(LayoutParams.FLAG_DIM_BEHIND);
	    LayoutParams lp = w.getAttributes();
	    lp.dimAmount = (scrimColor >>> 24) / 255f;
	    lp.flags |= LayoutParams.FLAG_DIM_BEHIND;
	    TwiceActivity a = (TwiceActivity) getActivity();
	    // A full-height window gets margin 0; otherwise the computed margin is raised to at least
	    // MIN_VERTICAL_MARGIN.
	    float vert = heightPixels == 0 ?
	    		0f :
	    		Math.max(MIN_VERTICAL_MARGIN, calculateVerticalMarginFor(a.getLastHeight(), a.getActionBarHeight()));
	    currentVerticalMargin = vert;
	    lp.verticalMargin = vert;
	    targetVerticalMargin = vert;
	    // With top gravity, verticalMargin is a fraction of screen height measured from the top.
	    lp.gravity = Gravity.TOP;
	    w.setAttributes(lp);
	}
	
	/**
	 * Centres the dialog within the activity height, offset by the action bar, as a fraction of
	 * display height, e.g. activity 1600, dialog 1000, bar 100, display 1800: (300 + 100) / 1800,
	 * about 0.222; negative offsets become 0.
	 */
	private float calculateVerticalMarginFor(int activityHeight, int actionBarHeight) {
		float ret = heightPixels <= 0 ? 0f : 
			((float)(Math.max(0, (activityHeight - heightPixels) / 2 + actionBarHeight))
					/
			(float)getActivity().getWindowManager().getDefaultDisplay().getHeight());
		return ret;
	}

	@Override
	public void onActivityHeightChanged(int currentHeight, int actionBarHeight) {
		// A heightPixels of 0 or less means a full-height window, whose target stays 0.
		if (this.heightPixels <= 0) {
			setTargetVerticalMarginAndAnimate(0f);
		} else {
			// Called by the activity's height listener, which is active only between onResume and
			// onPause.
			setTargetVerticalMarginAndAnimate( calculateVerticalMarginFor(currentHeight, actionBarHeight) );
		}
	}

	@Override
	public void onResume() {
        super.onResume();
		((com.valrato.android.shopapp.TwiceActivity)getActivity()).addHeightListener(this);
	}
	
	@Override
	public void onPause () {
		super.onPause();
		((com.valrato.android.shopapp.TwiceActivity)getActivity()).removeHeightListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		((TwiceActivity)getActivity()).getUIManager().onDialogSurrender();
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Set here because the dialog and its window exist by this point.
		getDialog().getWindow().setWindowAnimations(R.style.DialogAnimations);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TwiceDialogTheme);
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		
		if (initialPageClass != null) {
			// Read back in onCreateView with Class.forName.
			outBundle.putString(BUNDLE_KEY_PAGE, initialPageClass.getCanonicalName());
		}
		
		// Only positive overrides are written; otherwise onCreateView falls back to the args.
		if (overrideHeight > 0) {
			outBundle.putInt(BUNDLE_KEY_OVERRIDE_HEIGHT, overrideHeight);
		}
		
		outBundle.putBoolean(BUNDLE_KEY_FULLSCREEN, fullscreen);
	}
	
	/**
	 * Shows the dialog, logging instead of crashing when the activity state doesn't allow it.
	 */
	protected void actuallyShow(FragmentManager fm, String tag) {
		try {
			// Calling super bypasses the final show overrides below, which always throw.
			super.show(fm, tag);
		}
		catch (IllegalStateException e) {
			AppLog.dumpThrowable(e);
		}
	}
	
	protected int actuallyShow(FragmentTransaction ft, String tag) {
		int ret = -1;
		try {
			// The base show returns the transaction's commit id; -1 is kept on failure, and popup
			// treats it as "not shown".
			ret = super.show(ft, tag);
		}
		catch (IllegalStateException e) {
			AppLog.dumpThrowable(e);
		}
		
		return ret;
	}

    @Override
    @Deprecated
    public final void show(FragmentManager fm, String tag) {
        // Both show overloads throw, so frames can only be shown through popup.
        throw new RuntimeException("Don't use show() - use instead popup()");
    }

    @Override
    @Deprecated
    public final int show(FragmentTransaction ft, String tag) {
        throw new RuntimeException("Don't use show() - use instead popup()");
    }

    /**
     * Frames are stacked on top of each other, so the majority of these functions work explicitly with them.
     */
    public static FrameFragment popup(FragmentManager fm, Class<? extends PageFragment> page) {
    	return popup(fm, page, new Bundle());
    }
    
    /**
     * Shows a new frame with the given page on top of any current frame.
     */
    public static FrameFragment popup(final FragmentManager fm, Class<? extends PageFragment> page, Bundle transitionArgs) {
    	// The args must be non-null because the page name is written into them.
    	AppLog.assertTrue(transitionArgs != null);
		// Locking on the manager serializes popup with the static dismiss helpers.
		synchronized (fm) {
			FrameFragment f = new FrameFragment();
	        f.setArguments(transitionArgs);
	        // Stored so onCreateView can recover the page after the frame is recreated.
	        transitionArgs.putString(BUNDLE_KEY_PAGE, page.getCanonicalName());
	        f.setInitialPageClass(page);
			
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right );
			// Every frame shares this entry name, which the pop helpers rely on.
			ft.addToBackStack(FRAG_BACKSTACK_TAG);
			
			// Any Frame underneath us must be hidden -- we're covering it EVERYWHERE!!!
	        FrameFragment topFrame = getTopFrame(fm);
	        if (topFrame != null) {
		        if (!transitionArgs.containsKey(BUNDLE_KEY_ALLOW_WINDOWS_UNDER)) {
		        	if (topFrame.getContents() != null) {
		        		topFrame.getContents().incrementSkipPageGoneCallCount();
		        	}
		        	// Removed in the same back-stack transaction, so popping this frame brings the
		        	// covered one back.
		        	ft.remove(topFrame);
		        }
	        }
	        
	        int id = f.actuallyShow(ft, FRAGMENT_TAG);

	         if (id != -1) {
	        	 // Runs the transaction now so the frame is attached when returned; null means
	        	 // show failed.
	        	 fm.executePendingTransactions();
	             return f;
	         }
	         else {
	             return null;
	         }
		}
    }

    public static boolean isTopFrameShowing(FragmentManager fm, Class<? extends PageFragment> pageClass) {
    	return getAndMaybeDismissTopFrame(fm,pageClass, false);
    }
    
    /**
     * Returns true if the given page is on top and was dismissed
     */
    public static boolean dismissIfTopShowing(final FragmentManager fm, Class<? extends PageFragment> pageClass) {
		return getAndMaybeDismissTopFrame(fm, pageClass, true);
    }
    
    public static FrameFragment getTopFrame(final FragmentManager fm) {
    	return (FrameFragment)(fm.findFragmentByTag(FRAGMENT_TAG));
    }
    
    private static boolean getAndMaybeDismissTopFrame(final FragmentManager fm, Class<? extends PageFragment> pageClass, boolean maybeDismiss) {
    	boolean ret = false;
    	synchronized (fm) {
			FrameFragment topFrame = getTopFrame(fm);
			if (topFrame != null) {
				ContentsFragment contents = topFrame.getContents();
				// Exact class identity: a subclass of pageClass does not match.
				if (contents != null && contents.getCurrentPage() == pageClass) {
					if (maybeDismiss) {
						popTopFrame(fm);
					}
					ret = true;
				}
			}
		}
    	
    	return ret;
    }
    
    public static boolean dismissIfIsTop(final FragmentManager fm, FrameFragment toDismiss) {
    	boolean ret = false;
        if (toDismiss != null) {
		    synchronized (fm) {
				{
					FrameFragment top = getTopFrame(fm);
					// Identity check; a frame that is not on top is left alone and false is
					// returned.
					if (top == toDismiss) {
						popTopFrame(fm);
						ret = true;
					}
				}
			}
        }
        return ret;
    }
    
    private static void popTopFrame(final FragmentManager fm) {
    	int numIn = fm.getBackStackEntryCount();
		
		com.valrato.android.shopapp.TwiceActivity firstTwa = null;
		// Finds the first fragment attached to a TwiceActivity, used only for the NPE report
		// below.
		for (Fragment fragment : fm.getFragments()) {
			if (fragment == null) continue;
			if (fragment.getActivity() == null) continue;
			
			if (fragment.getActivity() instanceof com.valrato.android.shopapp.TwiceActivity) {
				firstTwa = (com.valrato.android.shopapp.TwiceActivity)(fragment.getActivity());
				break;
			}
		}
		
		String dbg = "";
		if (firstTwa != null && firstTwa.getUIManager() != null && firstTwa.getUIManager().getDialogsManager() != null) {
			dbg = "DM: " + firstTwa.getUIManager().getDialogsManager().getDebuggingState();
		}
    	try {
	    	// With flags 0 this pops entries above the newest FRAG_BACKSTACK_TAG entry; the second
	    	// pop removes that entry itself, undoing its popup.
	    	fm.popBackStackImmediate(FrameFragment.FRAG_BACKSTACK_TAG, 0);
	    	fm.popBackStackImmediate();
	    }
	    catch (IllegalStateException e) {
	    	backStackPopFailed = true;
	    	AppLog.dumpThrowable(e);
	    }
    	catch (NullPointerException e) {
    		AppLog.dumpThrowable(e);
    		String info = backStackPopFailed+" "+numIn+" ";
    		info += firstTwa == null ? "null" : firstTwa.isStopped() + " " + firstTwa.destroyed + " " + dbg;
    		AppLog.error("NPE error in popTopFrame: " + info);
    	}
    }
    
	// Set once popping the back stack has failed with an IllegalStateException; reported on later NPEs
	private static boolean backStackPopFailed = false;
	
    public static void dismissAll(FragmentManager fm) {
    	try {
			while (fm.popBackStackImmediate(FrameFragment.FRAG_BACKSTACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE));
    	}
    	catch (IllegalStateException e) {
        	AppLog.dumpThrowable(e);
        }
    }
}
