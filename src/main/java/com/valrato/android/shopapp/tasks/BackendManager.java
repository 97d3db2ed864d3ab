package com.valrato.android.shopapp.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valrato.android.R;
import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.LogLevel;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.request.AjaxGateway;
import com.valrato.android.shopapp.request.CookieRequest;
import com.valrato.android.shopapp.api.request.AjaxRequest;
import com.valrato.android.shopapp.api.request.CheckoutSettingsRequest;
import com.valrato.android.shopapp.api.request.CurrentUserRequest;
import com.valrato.android.shopapp.api.request.DeviceInfoRequest;
import com.valrato.android.shopapp.api.request.ItemRequest;
import com.valrato.android.shopapp.api.request.PurchaseOrderRequest;
import com.valrato.android.shopapp.api.request.ResultListener;
import com.valrato.android.shopapp.api.request.cart.EnsureCorrectCartRequest;
import com.valrato.android.shopapp.image.PhotoPrefs;
import com.valrato.android.shopapp.image.ThumbnailManager;
import com.valrato.android.shopapp.model.AccountChangedEvent;
import com.valrato.android.shopapp.model.AccountModel;
import com.valrato.android.shopapp.model.AppState;
import com.valrato.android.shopapp.model.CartModel;
import com.valrato.android.shopapp.model.CheckoutDetails;
import com.valrato.android.shopapp.model.CheckoutDetailsDraft;
import com.valrato.android.shopapp.model.Model;
import com.valrato.android.shopapp.model.ModelEvent;
import com.valrato.android.shopapp.model.ModelListener;
import com.valrato.android.shopapp.model.OrderSummary;
import com.valrato.android.shopapp.model.PersistentSettings;
import com.valrato.android.shopapp.model.UpdateSource;
import com.valrato.android.shopapp.search.SearchManager;
import com.valrato.android.shopapp.ui.EventBus;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.autogen.checkout_settings.CheckoutSettings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * BackendManager owns the backend client, the models and the shared background
 *  scheduler, and starts the requests that keep them up to date.
 *
 */
public class BackendManager implements ModelListener {
    
	/**
	 * Held only here; set and read through its setter and getter, with no locking.
	 */
	private PurchaseOrderRequest purchaseOrderRequest;

	/**
	 * Once true, execute, scheduleDelayed and scheduleAtFixedRate reject new work.
	 */
	protected boolean tornDown = false;
	
	protected String advertisingId = null;
	
	protected boolean started = false;
	
	public net.hockeyapp.android.CrashManagerListener getHockeyAppTracker() {
		return hockeyAppTracker;
	}

	protected ScheduledExecutorService scheduler;
	protected List<BackendRequest> pendingRequests;
	
	protected final Context context;
	protected final ObjectMapper jsonMapper;
	protected final PersistentSettings sessionStore;
	protected final CookieRequest backendClient;
	protected final AccountModel accountModel;
	protected final SearchManager searchManager;

	protected final ThumbnailManager photoLoader;

	protected final CartModel cartModel;
	protected final CheckoutDetails checkoutDetails;
	protected final ConnectionManager connectionManager;
	protected final OrderSummary orderSummary;
	protected final AppState appState;
	protected final CheckoutTracker checkoutTracker;
	public final net.hockeyapp.android.CrashManagerListener hockeyAppTracker;
	
	/**
	 * Each of these fields holds the latest request of its kind, so a newer start can cancel the
	 * older one.
	 */
	EnsureCorrectCartRequest ensureCorrectCartRequest = null;
	CheckoutSettingsRequest checkoutSettingsRequest = null;
	
	/**
	 * Set when checkout settings are re-requested; getCheckoutDetailsFor(true) logs a stack trace
	 * while it is true.
	 */
	boolean badState = false;
	CurrentUserRequest currentUserRequest = null;
	
	/**
	 * Parallel lists kept in step by index, and guarded by this object's lock.
	 */
	List<EventBus.EventType> eventTypes = new ArrayList<EventBus.EventType>();
	List<Object[]> eventArgs = new ArrayList<Object[]>();
	
	/**
	 * Creates the BackendManager
	 * @param context application context
	 */
	public BackendManager(Context context) {
		super();
		this.context = context;
		// Hardwired for JSON at the moment
		jsonMapper = new ObjectMapper();
		// Extra fields in backend JSON are ignored instead of failing deserialization.
		jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		hockeyAppTracker = new HockeyAppTrackerImpl(this);
		
		scheduler = Executors.newScheduledThreadPool(
				context.getResources().getInteger(R.integer.num_background_threads));
		pendingRequests = new ArrayList<BackendRequest>();

		sessionStore = new PersistentSettings(context);
		// getDeviceUuid only needs context, which is already assigned at this point.
		backendClient = new AjaxGateway(GlobalContext.getInstance().getRootUrl(),
				sessionStore, new com.androidquery.AQuery(context), this, getDeviceUuid());
		accountModel = new AccountModel(sessionStore);
		
		searchManager = new SearchManager(this);
		photoLoader = new ThumbnailManager(this);
		cartModel = new CartModel(this, sessionStore);
		checkoutDetails = new CheckoutDetails(sessionStore, this);
		connectionManager = new ConnectionManager(this);
        orderSummary = new OrderSummary(sessionStore, this, cartModel, checkoutDetails, accountModel);
		appState = new AppState(sessionStore);

		if (GlobalContext.getInstance().isTestRun()){
			checkoutTracker = new CheckoutTracker(this, context);
		}
		else {
			checkoutTracker = new AnalyticsTracker(this, context);
		}
		
		// Runs last because startUp uses the session store, models, tracker and connection manager
		// assigned above.
		startUp();
	}
	
	/**
	 * @return {@code true} if tear down has been called, {@code false} otherwise.
	 */
	public boolean isTornDown() {
		return tornDown;
	}
	
	/**
	 * Restarts the scheduler and releases pending search and photo work.
	 */
	public void tearDownPending() {
		restartScheduler();
		searchManager.releaseAll();
		photoLoader.cancelPending();
	}
	
	/**
	 * Replaces the scheduler with a new one and reschedules the connection check.
	 * The old scheduler is shut down immediately.
	 */
	protected void restartScheduler() {
		// The new scheduler is installed before the connection check is rescheduled, so the check
		// lands on it and not on the one being stopped.
		final ScheduledExecutorService oldScheduler = scheduler;
		scheduler = Executors.newScheduledThreadPool(
				context.getResources().getInteger(R.integer.num_background_threads));

		// Schedule new services
		scheduleAtFixedRate(connectionManager, 333);
		
		try {
			// shutdownNow interrupts running tasks and drops queued ones, periodic checks
			// included.
			oldScheduler.shutdownNow();
		}
		catch (Exception e) {
			AppLog.dumpThrowable(e);
		}
	}
	
	/**
	 * Tells the backend manager to start up its background tasks and queue the
	 * initial requests.
	 */
	public void startUp() {
		sessionStore.solidifySqlClients();
		updateUserAgent();
		startBackgroundTasks();
		// The listener is added before the first sign-in handling, so later sign-in changes from
		// the account model also reach onModelChange.
		accountModel.addListener(this);
		onSignInStatusChange();
		checkoutTracker.startApp();
		
		// Schedule up RepeatingTasks
		scheduleAtFixedRate(connectionManager, 333);
		startCheckoutFlow(); // enqueue initial backend requests
	}
	
	/** Returns {@code true} once the background tasks have been started.
	 */
	public boolean isStarted() { return started; }
	
	public String getAdvertisingId() { return advertisingId; }
	
	/** 
	 * Marks the manager as started and runs the startup task in the background.
	 */
	protected void startBackgroundTasks() {
		// Set before the task is queued, so isStarted is already true while the startup task is
		// pending.
		started = true;
		execute(new StartupRunnable(this));
	}
	
	/**
	 * Sends the device info request. If it cannot be started, the checkout flow
	 * task is scheduled after the retry delay.
	 */
	public void startCheckoutFlow() {
		final CheckoutFlowRunnable checkoutFlow = new CheckoutFlowRunnable(this);
		final DeviceInfoRequest deviceInfoRequest = new DeviceInfoRequest(this);
		final CheckoutFlowCallback callback = new CheckoutFlowCallback(this, deviceInfoRequest, checkoutFlow);
		// A false return means the request never started; CheckoutFlowRunnable is then queued
		// after the retry delay.
		if (!deviceInfoRequest.execute(null, callback)) {
			scheduleDelayed(checkoutFlow, GlobalContext.getInstance().getRetryDelayMs());
		}
	}
	
	/**
	 * Schedules a periodic task with the shared ExecutorService. It will initially
	 * run immediately and then with the specified timeInMs pause between invocations 
	 */
	public void scheduleAtFixedRate(Runnable runnable, long timeInMs) {
		
		// In debug mode this throws; otherwise the runnable is logged and dropped. scheduleDelayed
		// and execute follow the same rule.
		if (isTornDown()) {
			if (GlobalContext.getInstance().isDebugMode()) {
				throw new RejectedExecutionException();
			}
			else {
				AppLog.error("Would have crashed in debug mode; just silently killing Runnable instead.");
				return;
			}
		}
		
		// With a fixed delay, the pause counts from the end of one run to the start of the next.
		// The first run starts at once.
		scheduler.scheduleWithFixedDelay(wrap(runnable), 0l, timeInMs, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Schedules a task with the shared ExecutorService. The task will be executed
	 * after the specified timeInMs delay.
	 */
	public void scheduleDelayed(Runnable runnable, long timeInMs) {

		if (isTornDown()) {
			if (GlobalContext.getInstance().isDebugMode()) {
				throw new RejectedExecutionException();
			}
			else {
				AppLog.error("Would have crashed in debug mode; just silently killing Runnable instead.");
				return;
			}
		}
		
		scheduler.schedule(wrap(runnable), timeInMs, TimeUnit.MILLISECONDS);
	}
	
	private Runnable wrap(final Runnable runnable) {
		// Every task on the scheduler goes through SafeRunnable.
		return new SafeRunnable(this, runnable);
	}

	public void execute(Runnable r) {

		if (isTornDown()) {
			if (GlobalContext.getInstance().isDebugMode()) {
				throw new RejectedExecutionException();
			}
			else {
				AppLog.error("Would have crashed in debug mode; just silently killing Runnable instead.");
				return;
			}
		}
		
		scheduler.execute(wrap(r));
	}
	
	public void tearDown() {
		AppLog.log("BackendManager.tearDown", LogLevel.ONE);
		// Set first, so any task that tries to queue more work during shutdown is turned away.
		tornDown = true;
		photoLoader.tearDown();
		sessionStore.shutDown();
		checkoutTracker.stopApp();
		// Unlike shutdownNow, this lets tasks that are already queued run to completion.
		scheduler.shutdown();
	}

	/** Records some useful details about our application to the HTTP request. 
	 */
	private void updateUserAgent() {
		// Stays -1 if the package lookup fails, for example "ExampleShop AndroidApp/-1 AJAX/...
		// Android BUILD/...".
		int versionCode = -1;
		try {
			String packageName = context.getPackageName();
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			versionCode = pInfo.versionCode;
		}
		catch (Exception ex) { } /* do nothing */
		
		// The gateway's client name is fixed, so every call sets the same agent string.
		String userAgent = "ExampleShop AndroidApp/" + versionCode + 
				" AJAX/" + backendClient.getClientName() + 
				" Android BUILD/" + android.os.Build.VERSION.SDK_INT;
		backendClient.setUserAgent(userAgent);
	}

	/**
	 * Returns the checkout tracker.
	 * @return CheckoutTracker 
	 */
	public CheckoutTracker getCheckoutTracker() {
		return checkoutTracker;
	}
	
	public Context getContext() {
		return context;
	}

	public AccountModel getAccountModel() {
		return accountModel;
	}
	
	public CookieRequest getBackendClient() {
		return backendClient;
	}

	public SearchManager getSearchManager() {
		return searchManager;
	}

	public ThumbnailManager getPhotoLoader() {
		return photoLoader;
	}
	
	public PersistentSettings getSessionStore() {
		return sessionStore;
	}

	public CartModel getCartModel() {
		return cartModel;
	}
	
	public CheckoutDetails getCheckoutDetails() {
		return getCheckoutDetailsFor(true);
	}
	
	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public ObjectMapper getJsonMapper() {
		return jsonMapper;
	}

	public OrderSummary getOrderSummary() {
		return orderSummary;
	}

	public AppState getAppState() {
		return appState;
	}
	
	/**
	 * Queue a message.
	 */
	public void sendMessage(String message) {
		BackendRequest req = new BackendRequest(this, message, false);
		enqueue(req);
	}
	
	/**
	 * Queue an error message.
	 */
	public void sendErrorMessage(String message) {
		BackendRequest req = new BackendRequest(this, message, true);
		enqueue(req);
	}
	
	/**
	 * Queue an error message with a detail.
	 */
	public void sendMessageWithDetail(String message, String detail) {
		BackendRequest req = new BackendRequest(this, message, true, detail);
		enqueue(req);
	}
	
	private void enqueue(BackendRequest request) {
		synchronized (pendingRequests) {
			pendingRequests.add(request);
		}
	}

	/**
	 * Returns the queued requests and empties the queue.
	 * @return List of BackendRequests queued since the previous call.
	 */
	public List<BackendRequest> drainPendingRequests() {
		List<BackendRequest> ret;
		// A copy lets the caller use the result without holding the lock; the queue itself stays,
		// so enqueue always locks and fills the list that is drained here.
		synchronized(pendingRequests) {
			ret = new ArrayList<BackendRequest>(pendingRequests);
			pendingRequests.clear();
		}
		
		return ret;
	}
	
	// ---------------------------------------------------------------------------
	// SESSION

	protected void onSignInStatusChange() {
		AppLog.log("BackendManager.onSignInStatusChange", LogLevel.ONE);
		startAccountTask();
		startCheckoutTask();
		refreshCheckoutDetails();
	}
	
	// POLLING SYNC

	/**
	 * Synchronize the shopping cart and checkout details with the backend.
	 */
	public void refreshCheckout() {
		cartModel.sync();
		refreshCheckoutDetails();
		startAccountTask();
	}
	
	final void startAccountTask(){
		
		// The previous request is cancelled before it is replaced.
		if (ensureCorrectCartRequest != null)
			ensureCorrectCartRequest.cancel();
		ensureCorrectCartRequest = new EnsureCorrectCartRequest(this);
		AjaxRequest request = ensureCorrectCartRequest;
		request.execute(null, new EnsureCartCallback(this, request));
	}
	
	final void startCheckoutTask(){

		if (checkoutSettingsRequest != null)
			checkoutSettingsRequest.cancel();
		// The details are reset to empty settings and marked indeterminate before the new request
		// goes out.
		synchronized(checkoutDetails) {
			checkoutDetails.createUpdateFrom(UpdateSource.BACKEND,  new CheckoutSettings()).commit();
			checkoutDetails.setIndeterminate();
		}
		badState = true;
		checkoutSettingsRequest = new CheckoutSettingsRequest(this);
		AjaxRequest request = checkoutSettingsRequest;
		request.execute(null, new CheckoutSettingsCallback(this, request));
	}

	
	/**
	 * Requests the current user from the backend if the account is signed in.
	 */
	public void refreshCheckoutDetails() {
		// Does nothing while signed out, and an earlier request is then left as it is.
		if (accountModel.isSignedIn()) {
			if (currentUserRequest != null)
				currentUserRequest.cancel();
			currentUserRequest = new CurrentUserRequest(this);
			AjaxRequest request = currentUserRequest;
			request.execute(null, new CurrentUserCallback(this, request));
		}		
	}
	
	@Override
	public void onModelChange(Model model, ModelEvent event) {
		if (model == accountModel) {
			// Only this event type from the account model starts the sign-in handling.
			if (event.getType() == AccountChangedEvent.TYPE_SIGN_IN_STATE_CHANGED){
				onSignInStatusChange();
			}
		}
	}

	public synchronized void recordEvent(EventBus.EventType type, Object ... args) {
		eventTypes.add(type);
		eventArgs.add(args);
	}
	
	public synchronized void broadcastRecordedEvents(EventBus eventBus) {
		// The lock is held while broadcasting, so recordEvent calls wait until the lists are
		// cleared.
		for (int i = 0; i < eventTypes.size(); i++) {
			eventBus.broadcastEvent(eventTypes.get(i), eventArgs.get(i));
		}
		eventTypes.clear();
		eventArgs.clear();
	}

    public String deviceUuid = null;
	public String getDeviceUuid() {
		// Computed once and then cached for the life of this object.
		if (deviceUuid != null) {
			return deviceUuid;
		}
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
			md.update("Alex made this".getBytes());
		} catch (NoSuchAlgorithmException e) {
			// Fatal Error -- should be impossible.
			throw new RuntimeException(e);
		}
		boolean succ = false;
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			md.update(telephonyManager.getDeviceId().getBytes());
			succ = true;
		} catch (Exception e) {
			// Not running on a device with a modem. It's ok.
		}
		try {
			md.update(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes());
			succ = true;
		} catch (Exception e) {
		}
		// The digest is used only if at least one device source was read; otherwise a fixed
		// fallback id is cached.
		if (succ) {
			// A SHA-256 digest is 32 bytes, which gives 43 Base64 characters without padding.
			deviceUuid = Base64.encodeToString(md.digest(), Base64.NO_PADDING | Base64.NO_WRAP);
			return deviceUuid;
		}
		AppLog.error("No signals for UUID found");
		deviceUuid = "000000000000000";
		return deviceUuid;
	}

	public void onCheckoutSuccess(String paymentMethod) {
		AppLog.error("[Checkout] Success (" + paymentMethod + ")");
		synchronized (checkoutDetails) {
			// Passing false skips the bad-state check here.
			CheckoutDetailsDraft draft = getCheckoutDetailsFor(false).createDraft(UpdateSource.BACKEND);
			draft.clearBonusCode();
			draft.commit();
		}
		// The cart and details are refreshed before the purchase is marked in the app state.
		refreshCheckout();
		getAppState().markPurchaseConducted();
	}
	
	public InputStream openPhotoStream(PhotoPrefs photoPrefs) {
		try {
			HttpURLConnection conn = (HttpURLConnection)photoPrefs.getPhotoUrl().openConnection();
			final int timeout = GlobalContext.getInstance().getConnectTimeoutMs();
			// The same limit is used for connecting and for each read.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			return conn.getInputStream();
		} catch (Throwable thr) {
			// Checked exceptions leave here unchanged but undeclared.
			throw rethrowUnchecked(thr);
		}
	}
	
	

	/**
	 * Returns the current purchase order request 
	 * @return CURRENT purchase order request
	 */
	public PurchaseOrderRequest getPurchaseOrderRequest() {
		return purchaseOrderRequest;
	}

	/**
	 * Sets the current purchase order request.
	 */
	public void setPurchaseOrderRequest(PurchaseOrderRequest request) {
		purchaseOrderRequest = request;
	}
	
	/**
	 * Requests a single shop item. If the request cannot be started, the runnable
	 * is run on the UI thread.
	 * @param itemId id of the item to request
	 */
	public void getSingleShopItem(String itemId, Runnable runnable, ResultListener listener) {
		AppLog.assertTrue(runnable != null);
		AppLog.assertTrue(listener != null);
		AppLog.assertTrue(StringUtils.nullToEmpty(itemId).trim().length() > 0);
		
		final ItemRequest request = new ItemRequest(this, itemId);
		SingleShopItemCallback callback = new SingleShopItemCallback(this, request, runnable, listener);
		
		// On a false return the listener is not called here, but the runnable still runs on the UI
		// thread.
		if (!request.execute(null, callback)) {
			AppLog.error("Unable to GetSingleShopItem.doAction()");
			UIRun.runOnUiThread(runnable);
		}
	}

	/**
	 * Call this to get access to the checkout details object.
	 * @param verifyState should verify indeterminate state
	 * @return the checkout details object
	 */
	public CheckoutDetails getCheckoutDetailsFor(boolean verifyState) {
		if (verifyState) {
			// The bad state is only logged; the details are returned either way.
			if (badState) {
				AppLog.dumpThrowable(new Exception("Attempt to getCheckoutDetails() but its in a bad state!"));
			}
		}
		return checkoutDetails;
	}

	// Throws any Throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast is erased at run time, so the original throwable is thrown as it is. The return
		// type lets callers write throw.
		throw (T) thrown;
	}
}
