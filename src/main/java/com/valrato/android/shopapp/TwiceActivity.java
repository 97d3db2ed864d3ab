/*
 * Hosts the shop's main screen and ties the Android lifecycle to a BackendManager and a UIManager.
 * onCreate reuses both from a retained fragment tagged "frag_backend_saver" when one exists,
 * builds the layout, and then resolves any deep link in the launching intent. Lifecycle callbacks
 * forward to the UIManager and open and close the checkout tracker session. They also republish
 * this instance's run identifier to UIRun and clear it to 0 on pause. A global layout listener
 * reports root view height changes to weakly held listeners, while key and activity-result
 * handlers route debug actions, checkout results and video fallbacks.
 */
package com.valrato.android.shopapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.TwiceActivityBase;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.valrato.android.R;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.api.request.ResultListener;
import com.valrato.android.shopapp.api.request.SignInRequest;
import com.valrato.android.shopapp.api.request.SignOutRequest;
import com.valrato.android.shopapp.api.request.cart.CartRequest;
import com.valrato.android.shopapp.context.ContextType;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.ui.EventBus;
import com.valrato.android.shopapp.ui.UIManager;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TwiceActivity extends TwiceActivityBase {
	
	/**
	 * Reused across recreation through the retained fragment, and torn down only when the activity
	 * finishes (see onDestroy).
	 */
	protected BackendManager backendManager;
	
	public BackendManager getBackendManager(){
		return backendManager;
	}
	
	/**
	 * Rebuilt in every onCreate and set to null in onDestroy, which is why onCreateOptionsMenu
	 * checks it for null.
	 */
	protected UIManager uiManager;
	
	public UIManager getUIManager(){
		return uiManager;
	}
	
	/**
	 * Counts the activity instances created in this process. Because it is static it survives
	 * recreation, so the first instance sees 1 and later ones see 2, 3 and so on.
	 */
	private static int createdCount = 0;
	/** This instance's count, set in onCreate. */
	private int runIdentifier;
	/**
	 * Last root view height seen by RootHeightListener, and 0 until the first layout.
	 */
	int lastHeight = 0;
	/**
	 * Weak keys let a listener be garbage collected without a call to removeHeightListener. The
	 * Void values are always null.
	 */
	private WeakHashMap<ActivityHeightListener,Void> heightListeners = 
			new WeakHashMap<ActivityHeightListener,Void>();
	

	
	
	/**
	 * Starts true so the first onStart logs no error. onStart clears it and onStop sets it again.
	 */
	boolean stopped = true;
	
	/**
	 * Matches the intent data URI's host plus path against an item pattern and then a shop
	 * pattern, and acts on the first match. Example: host "item" and path
	 * "/oak-chair/blue/1234567890" give the pair "item/oak-chair/blue/1234567890", and the
	 * ten-digit group is passed to getSingleShopItem. A pair such as "shop/summer" goes to the
	 * navigation manager whole, prefix included. Matching uses find(), so a pattern may sit
	 * anywhere in the pair.
	 */
	protected void handleDeepLink(){
		Intent intent = getIntent();
		
		if (intent != null){
			String action = intent.getAction();
			
			
			final Uri data = intent.getData();
			
			// Both an action and a data URI are required, so a plain launch without data skips
			// deep linking.
			if (action != null && data != null ){
				
				if (data.getHost() != null && data.getPath() != null){
					String pair = data.getHost() + data.getPath();
					
					AppLog.error("[deeplink] Triggered For: " + pair);
					
					Pattern itemPtrnV10 = Pattern.compile("item/[\\w-]+/[\\w-]+/(\\d{10})");
					Pattern shopPtrn = Pattern.compile("(shop/[\\w-]+)");
					
					final Matcher itemPtrnV10Matcher = itemPtrnV10.matcher(pair);
					final Matcher shopPtrnMatcher = shopPtrn.matcher(pair);
					
					
					// The trailing null slot makes an unmatched link end up in the catch below, which reports the failure
					final Matcher[] patternsToTry = new Matcher[]{itemPtrnV10Matcher,shopPtrnMatcher,null};
					final Runnable failure = new DeepLinkFailure(this, data);
					
					for (Matcher matcher : patternsToTry){
						try{
							if (matcher.find()){
								if (matcher.group(1) != null){
									if (matcher.group(1).length() > 0){
										if (matcher == patternsToTry[0]){
											// The failure runnable also serves as the error
											// callback of the item fetch, and a fetched item
											// reaches DeepLinkItemListener.
											backendManager.getSingleShopItem(matcher.group(1), failure, new DeepLinkItemListener(this));
										} else if ( matcher == patternsToTry[1]){
											if (uiManager.getNavigationManager().resolveDeepLink(matcher.group(1))){

											} else {
												// An unresolved shop path is thrown so the catch
												// logs it and reports it like any other failure.
												throw new Exception("Unknown deep link [" + pair +"]");												
											}
										}
										break;									
									}
								}
							}
						} catch (Exception ex){
							// A null matcher means every pattern missed, which is expected, so it
							// is logged that way. Any other exception is logged as a real error.
							if (matcher == null){
								AppLog.dumpExpectedThrowable(ex);
							} else {
								AppLog.dumpThrowable(ex);
							}
							UIRun.runOnUiThread(failure);
							// Returning here leaves the activity unmarked as directed.
							return;
						}
					}
					
					// Reached only after a match breaks out of the loop. onStart reads
					// isDirectedActivity() to skip the rate dialog for this launch.
					uiManager.setIsDirectedActivity(true);
				}				
			}
		}
	}
	
	/** Creation: Called when the TwiceActivity is starting */
	@Override
	public void onCreate(final Bundle savedInstanceState){
		// The identifier is published before anything else runs. It is published again in onStart
		// and onResume.
		createdCount++;
		runIdentifier = createdCount;
		UIRun.changeValidRunIdentifier(runIdentifier);


		
		// The masked value is the screen size class, one of Configuration's SCREENLAYOUT_SIZE
		// constants.
		AppLog.log("Screen Type: " + (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK), LogLevel.TWO);
		
		AppLog.log( "TwiceActivity.onCreate()",LogLevel.ONE);
		super.onCreate(savedInstanceState);
		
		// After a recreation the retained fragment still holds the previous instance's managers.
		ManagedFragment managedFragment = (ManagedFragment)getSupportFragmentManager().findFragmentByTag("frag_backend_saver");
		
		if (managedFragment != null){
			backendManager = managedFragment.getComponent();
			if (backendManager == null){
				AppLog.error("BackendManager was null coming out of StateSaverFragment!");
				backendManager = new BackendManager(getApplicationContext());
				
			} else {
				backendManager.tearDownPending();
				backendManager.getPhotoLoader().reattach();
			}
		} else {
			backendManager = new BackendManager(getApplicationContext());
		}

		setContentView(R.layout.twice_activity);

	    final View view = findViewById(R.id.home_screen_root);

		// Heights reach the registered listeners through notifyHeightChanged each time the root
		// view's layout changes height.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new RootHeightListener(this, view));
		
		// Receives the retained UIManager, or null on a first launch.
		uiManager = new UIManager(this,
				managedFragment == null ? null : managedFragment.getUiManager()
				);
		
		uiManager.onCreate();

		//New state saver, so save the twicebackend in our new frag
		if (managedFragment == null){
			managedFragment = new ManagedFragment();
			getSupportFragmentManager().beginTransaction().add(managedFragment,"frag_backend_saver").commit();
			managedFragment.setComponent(backendManager);
			managedFragment.setUiManager(uiManager);
			// Runs the add transaction immediately, so the fragment is attached before onCreate
			// returns.
			getSupportFragmentManager().executePendingTransactions();
		} else {
			// The UIManager is always new and the backend may have been replaced above, so the
			// fragment gets both references again.
			managedFragment.setComponent(backendManager);
			managedFragment.setUiManager(uiManager);
		}



		

		
		AppLog.info("GlobalContext used: " + GlobalContext.getInstance().getContextName() );
		
		if (GlobalContext.getInstance().isDebugMode()){
			final TwiceTextView debugNotification = (TwiceTextView) findViewById(R.id.twice_activity_debug_notification);
			debugNotification.setText("Debug On (MODE=" + GlobalContext.contextType + ")" );
			debugNotification.setVisibility(View.VISIBLE);
		}	
		
		// Runs last because it needs both managers.
		handleDeepLink();
	}
	
	/**
	 * The live action bar height is 0 before the bar is laid out, so the theme's actionBarSize is
	 * used instead. For instance, 56dp at display density 2.0 becomes 112 pixels. The result is 0
	 * only when both sources fail.
	 */
	public int getActionBarHeight(){
		int result = 0;
		final ActionBar asab = getSupportActionBar();
		if (asab != null){
			result = asab.getHeight();
		}
		
		if (result == 0){
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				result = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            } else {
				AppLog.error("0 ActionBar Height claimed");
			}  				
		}
		return result;
	}

	public void addHeightListener(ActivityHeightListener listener) {

		this.heightListeners.put(listener,null);

	}

	public void removeHeightListener(ActivityHeightListener listener) {

		this.heightListeners.remove(listener);

	}

	public int getLastHeight() {

		return lastHeight;

	}
	
	void notifyHeightChanged(int newHeight) {
		
		// Iterates over a snapshot, so a listener can add or remove listeners during its callback
		// without breaking the loop. The action bar height is recomputed for each listener.
		ActivityHeightListener[] listeners = heightListeners.keySet().toArray(new ActivityHeightListener [0]);
		
		for (ActivityHeightListener listener : listeners) {

			listener.onActivityHeightChanged(newHeight,getActionBarHeight());
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode,final int resultCode,final Intent data) {
		
		
		
		// Checkout result: the died flag is cleared for any result code, but the event bus is told
		// only about RESULT_OK, along with the returned intent.
		if (requestCode == 10543) {
			backendManager.getAppState().setPaypalDied(false);
		    if (resultCode == Activity.RESULT_OK) {
		    	AppLog.error("[Checkout] Paypal oAR Success!");

		    	uiManager.getEventBus().broadcastEvent(EventBus.EventType.PAYPAL_SERVICE_RESPONDED,data);

		    } else {
		    	AppLog.error("[Checkout] Paypal oAR Error code: " + resultCode);
		    }
		} else if (requestCode == 16472){	  
			// Result code 2 from the video player starts a view intent for the configured video
			// URL, and its return arrives under request code 29037.
			if (resultCode == 2){
				AppLog.error("[SELL VIDEO] Failing over to youtube");
				Intent ytVideoIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(GlobalContext.getInstance().getVideoUrl())
						);

				startActivityForResult(ytVideoIntent,29037);

			} else {
				AppLog.error("[SELL VIDEO] TwiceVideoPlayer returned with code: " + resultCode);

			}	
		} else if (requestCode == 29037){
			// Any result from that view intent leads to the learn screen unless it is already the
			// current target.
			if (uiManager != null && uiManager.getNavigationManager() != null){
				String viewTypeDebugName = "sell_frame__learn";
				if (!viewTypeDebugName.equals(uiManager.getNavigationManager().getCurrentTargetName())){
					uiManager.getNavigationManager().requestNavigateTo(viewTypeDebugName);
				}				
			}
		} else {
			// Only request codes not matched above reach the checkout tracker and super.
			if (backendManager != null && backendManager.getCheckoutTracker() != null)
				backendManager.getCheckoutTracker().onActivityResult(this,requestCode, resultCode, data);
			else
				AppLog.error("Coding Bug; facebook session not logged because uiManager null in onActivityResult");
			
			super.onActivityResult(requestCode, resultCode, data);
		}	
		
}
	
	/** Called when the activity is becoming visible to the user.
		*/
	@Override
    public void onStart() {
        
    	// A second onStart without an onStop between them is only logged.
    	if (!stopped){
    		AppLog.error("stopped was false in onStart?!");
    	}
    	this.stopped = false;
    	
    	AppLog.log("TwiceActivity.onStart()",LogLevel.ONE);
    	UIRun.changeValidRunIdentifier(runIdentifier);
    	
    	this.uiManager.onStart();   	
    	

    	
    	// A backend that was torn down while this activity is still in use is replaced with a new
    	// one.
    	if (this.backendManager.isTornDown()){
    		AppLog.error("impossible situation involving BackendManager in onStart detected");
    		this.backendManager = new BackendManager(getApplicationContext());
    	}
    	
    	super.onStart();
    	
     	// Runs only for the first instance created in the process, so recreation does not repeat
     	// the demo.
     	if (createdCount == 1){
    		if (GlobalContext.contextType == ContextType.DIALOGDEMO){
    			final DialogsDemo dc = new DialogsDemo(this);
    			
    			dc.showDialogsDemo();
        	}
    	}
     	
     	
    	
     	// The rate prompt needs a cold boot that was not opened from a deep link.
     	if (backendManager.getAppState().shouldShowRate()){
	     	if (uiManager.isColdBoot() && !uiManager.isDirectedActivity()){
				uiManager.getDialogsManager().requestShow(DialogsManager.DialogType.RATETHISAPP);

	     	}
     	}
     	
    	
    }
	
	/** Called when the activity is no longer visible to the user.
		*/
	@Override
	public void onStop(){
		this.stopped = true;
		
		super.onStop();
		
	}
	
	public boolean isStopped(){
		return this.stopped;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return handleKeyEvent(keyCode, event, true);
	}
		
    /**
     * Returns true for the search key and for debug keys 0, 1, 2, 6 and 8. Keys 3 and 4 start
     * their request and then, like every other key, return super.onKeyDown's answer. Debug keys
     * apply only when allowDebugKeys is set and the context is in debug mode.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event, boolean allowDebugKeys){
        boolean processed = true;  
        
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
        	uiManager.onSearchButtonAction();
        } else if (allowDebugKeys && GlobalContext.getInstance().isDebugMode()){
    		
			if (keyCode == KeyEvent.KEYCODE_0){
				
				final SignInRequest signInAction = new SignInRequest(backendManager,
						"foo@bar.com",
						"foobar");
				
				signInAction.execute(new DebugSignInCompletion(this, signInAction));
				return processed;
			} else if (keyCode == KeyEvent.KEYCODE_1){
				final SignOutRequest signOutAction = new SignOutRequest(backendManager);
				
				signOutAction.execute(new DebugSignOutCompletion(this, signOutAction));
				return processed;
			} else if (keyCode == KeyEvent.KEYCODE_2){
				
				AppLog.info("logged in status: " + backendManager.getAccountModel().isSignedIn());

				return processed;
				
			} else if (keyCode == KeyEvent.KEYCODE_6) {
				getBackendManager().getPhotoLoader().dumpCache();	
				return processed;
			} else if (keyCode == KeyEvent.KEYCODE_8) {
				
				getUIManager().getDialogsManager().requestShow(DialogsManager.DialogType.SIGNIN); 	
				return processed;
				
			} else if (keyCode == KeyEvent.KEYCODE_3 || keyCode == KeyEvent.KEYCODE_4) { 
				
				// Key 3 sends 1000 and key 4 sends -1 as the body's seconds value.
				int seconds = keyCode == KeyEvent.KEYCODE_3 ? 1000 : -1;	
				CartRequest action = new DebugCartExpirationRequest(this, backendManager, seconds);
				action.execute(new DebugCartRequestCompletion(this, action));	
        	}
        	processed = super.onKeyDown(keyCode, event);;
        } else {
        	processed = super.onKeyDown(keyCode, event);
        }
        
        return processed;
    }
    
    public void showAlert(final String alertText){
    	showAlertWithTitle(alertText,null);
    }
    
	/**
	 * Null or blank text is only logged. If a modal alert is already showing or no dialog manager
	 * exists, the text goes to the backend's error message, or to showMessage() without a backend.
	 */
	public void showAlertWithTitle(final String alertText,final String alertTitle){
		// Trimming makes whitespace-only text count as blank.
		if (alertText != null && alertText.trim().length() != 0){
			if (uiManager != null && uiManager.getDialogsManager() != null && !uiManager.getDialogsManager().isShowing(DialogsManager.DialogType.MODAL_ALERT)){
				final Bundle bundle = new Bundle();
				bundle.putString("bundle_message", alertText);
				if (alertTitle != null){
					bundle.putString("bundle_title", alertTitle);
				}

				uiManager.getDialogsManager().
					requestShow(
							DialogsManager.DialogType.MODAL_ALERT,
							bundle);   				
			} else {
				if (backendManager != null){
					backendManager.sendErrorMessage(alertText);
				} else {
					showMessage(alertText);					
				}
			}
		} else {
			AppLog.error("Bad MODAL alert shown to user via alert!");
		}
	}
    
	@Override
	public void onDestroy(){
		AppLog.log("TwiceActivity.onDestroy()",LogLevel.ONE);
		super.onDestroy();
		// The UIManager is torn down on every destroy, including configuration changes, because
		// onCreate always builds a new one.
		uiManager.tearDown();
		uiManager = null;
		
		// Unless the activity is finishing, the backend lives on in the retained fragment for the
		// next instance.
		if (this.isFinishing()){
			backendManager.tearDown();
		}
		destroyed = true;
		
		
		
	}
	
	public boolean destroyed = false;

	@Override
	protected void onResume(){
		AppLog.log("TwiceActivity.onResume()",LogLevel.ONE);
		UIRun.changeValidRunIdentifier(runIdentifier);

		// These calls pair with onPause: beginSession with endSession, and beginActiveWindow with
		// endActiveWindow.
		uiManager.onResume();
		super.onResume();
		
		backendManager.getCheckoutTracker().beginSession();
		
		final Runnable checkTask = new CrashCheckTask(this);
				
		
		// The crash check runs on the backend's executor, except in the unit test context.
		if (ContextType.UNITTEST != GlobalContext.contextType){
			getBackendManager().execute(checkTask);
		}	
		
		uiManager.beginActiveWindow();
		backendManager.getAppState().checkPaypalDied();
	}

	@Override
	public void onPause(){
		uiManager.endActiveWindow();
		uiManager.onPause();
		backendManager.getCheckoutTracker().endSession();
		super.onPause();
		
		// 0 matches no instance, because the counter is incremented before any identifier is taken
		// from it.
		UIRun.changeValidRunIdentifier(0);
	}
	
	/**
	 * A cold boot registers with the crash manager, and any other start only initializes it, with
	 * the same root URL, app id and tracker.
	 */
	final void checkHockeyApp(){			

		// Crash reports go to the root URL's HockeyApp API (api/2/apps/<app id>/crashes/).
		if (getUIManager().isColdBoot()){
			net.hockeyapp.android.CrashManager.register(getApplicationContext(), GlobalContext.getInstance().getRootUrl(), GlobalContext.getInstance().getHockeyAppId(),getBackendManager().getHockeyAppTracker());
		} else {
			net.hockeyapp.android.CrashManager.initialize(getApplicationContext(), GlobalContext.getInstance().getRootUrl(), GlobalContext.getInstance().getHockeyAppId(),getBackendManager().getHockeyAppTracker());

		}
	}

    @Override    
    public boolean onCreateOptionsMenu(Menu menu) {
    	
         // uiManager is null after onDestroy, and destroyed is logged to tell that case apart.
         if (uiManager == null){
        	 AppLog.error("onCreateOptionsMenu() - UIManager null - " + destroyed);

         } else {
        	 if (uiManager.getActionBarDelegate() == null){
        		 AppLog.error("onCreateOptionsMenu() - ActionBarDelegate null - " + destroyed);
        	 } else {
        		 uiManager.getActionBarDelegate().onCreateOptionsMenu(menu);
        	 }
    	 }   
         return super.onCreateOptionsMenu(menu);
    }
	

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
    	 super.onPostCreate(savedInstanceState);
      
    	 // Relies on onCreate having built the UIManager and its action bar delegate.
    	 uiManager.getActionBarDelegate().onPostCreate(savedInstanceState);
    	
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
    	 super.onConfigurationChanged(newConfig);
      
    	 uiManager.getActionBarDelegate().onConfigurationChanged(newConfig);
    	
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	
        // The action bar delegate gets the first chance, and super sees only items the delegate
        // leaves unhandled.
        boolean result = uiManager.getActionBarDelegate().onOptionsItemSelected(item);
        
        if (!result){
        	result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    
    /**
     * Frees memory by trimming the photo cache and refreshing inactive searches. Does nothing when
     * there is no backend.
     */
    public void handleLowMemory(){
    	if (backendManager != null){
    		AppLog.error("onActivityRunningOutOfMemory()");
    		backendManager.getPhotoLoader().trimCache();
    		backendManager.getSearchManager().refreshInactive();
    		System.gc();
    	}
    	
    }

	/**
	 * Shows an alert naming the URI that could not be opened. Used as the item fetch's error
	 * callback and also after a failed match.
	 */
	static class DeepLinkFailure implements Runnable {
		final TwiceActivity activity;
		private final Uri uri;
	
		DeepLinkFailure(final TwiceActivity activity,final Uri data){
			this.activity = activity;
			uri = data;
		}

		@Override
		public void run() {
			activity.showAlert("We were asked to open the URI \"" + uri + "\" but this app was unable to do so - sorry!");
		}
	}

	/**
	 * Passes the item fetched for a deep link to the UIManager for display.
	 */
	static class DeepLinkItemListener implements ResultListener {
		final TwiceActivity activity;

	
		DeepLinkItemListener(final TwiceActivity activity){
			this.activity = activity;
		}

		@Override
		public void onResult(final ShopItem result) {

			activity.uiManager.showItem(result);
		
		}
	}

	/**
	 * Reports only a changed height. lastHeight is updated after notifying, so getLastHeight still
	 * returns the old height inside listener callbacks. Starting from 0, layouts of 1800, 1800 and
	 * 1200 notify twice.
	 */
	static class RootHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {
		final TwiceActivity activity;
		private final View view;

		RootHeightListener(final TwiceActivity _activity,final View root){
			activity = _activity;
			view = root;
		}

		@Override
		public void onGlobalLayout() {

			final int newHeight = view.getHeight();
			if (newHeight != activity.lastHeight) {

				activity.notifyHeightChanged(newHeight);

			}

			activity.lastHeight = newHeight;
		}
	}

	/**
	 * Completion of the debug sign-in on key 0. Success shows "Logged In". Otherwise the request's error
	 * message is passed to showMessage().
	 */
	static class DebugSignInCompletion implements Runnable {

		final TwiceActivity activity;
		private final SignInRequest signInAction;

		DebugSignInCompletion(final TwiceActivity _activity,final SignInRequest _signIn){
			activity = _activity;
			signInAction = _signIn;
		
		}
	
		@Override
		public void run() {
			AppLog.info("Test Harness SignInAction Runnable " + signInAction.getState());

			if (signInAction.getState() == RequestState.SUCCESS){
				activity.showMessage("Logged In");
			} else {
				activity.showMessage(signInAction.getErrorMessage());
			}

		}
	}

	/**
	 * Completion of the debug sign-out on key 1. Success shows "Logged Out". Otherwise the request's
	 * error message is passed to showMessage().
	 */
	static class DebugSignOutCompletion implements Runnable {
		final TwiceActivity activity;
		private final SignOutRequest signOutAction;
	
		DebugSignOutCompletion(final TwiceActivity _activity,final SignOutRequest _signOut){
			activity = _activity;
			signOutAction = _signOut;
		}
	
		@Override
		public void run() {
			AppLog.info("Test Harness SignOutAction Runnable " + signOutAction.getState());

			if (signOutAction.getState() == RequestState.SUCCESS){
				activity.showMessage("Logged Out");
			} else {
				activity.showMessage(signOutAction.getErrorMessage());
			}

		}
	
	}

	/**
	 * Debug cart request whose body is {"seconds": n}, for instance {"seconds":1000} from key 3,
	 * sent to the set-cart-expiration endpoint.
	 */
	static class DebugCartExpirationRequest extends CartRequest {
		final TwiceActivity activity;
		private final int seconds;
	
		DebugCartExpirationRequest(final TwiceActivity _activity, final BackendManager backendManager, final int _seconds){
			super(backendManager);
			activity = _activity;
			seconds = _seconds;
		}
		
	
		@Override
		protected JSONObject buildBody() {
			final JSONObject result = new JSONObject();
			try {
				result.put("seconds", seconds);
				return result;
			} catch (JSONException e) {
				// put declares JSONException, so the exception is rethrown unchecked to fit
				// buildBody's signature.
				throw new RuntimeException(e);
			}
		}
		@Override
		protected String getEndpoint() {
			return "ajax/shopping-cart/set-cart-expiration";
		}	

	}

	/**
	 * Only a failed debug cart request is reported, through its error message. Success stays silent.
	 */
	static class DebugCartRequestCompletion implements Runnable {
		final TwiceActivity activity;
		private final CartRequest action;
	
		DebugCartRequestCompletion(final TwiceActivity _activity,final CartRequest action){
			activity = _activity;
			this.action = action;
		}
	
		@Override
		public void run() {
			if (action.getState() != RequestState.SUCCESS){
				activity.showMessage(action.getErrorMessage());
			}
		}
	}

	/**
	 * Runs checkHockeyApp on the backend executor. Errors, including out of memory, are printed
	 * and swallowed, and a marker throwable is logged afterwards whatever the outcome.
	 */
	static class CrashCheckTask implements Runnable {
		final TwiceActivity activity;

		CrashCheckTask(final TwiceActivity activity){
			this.activity = activity;
		}

	
		@Override
		public void run(){		
	
			try {		
				activity.checkHockeyApp();
			} catch (OutOfMemoryError oom){
				oom.printStackTrace(System.err);
			} catch (Exception e){
				e.printStackTrace(System.err);
			}
			AppLog.dumpThrowable(new Exception("checkedForCrashes"));									}									
	}
}
