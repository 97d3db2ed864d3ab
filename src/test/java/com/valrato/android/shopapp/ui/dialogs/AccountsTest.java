/*
 * Runs the account jobs and the install promo through the app's dialogs against the test server.
 * Each test checks where its flow ends: the page shown, the toast or alert, and the account
 * model's state. Helpers open a dialog page with openPage, wait until the top dialog shows it,
 * fill in the e-mail and password fields and press next. Accounts a test needs beforehand are made
 * by newAccount through the requests themselves and signed out again. A static counter keeps
 * e-mails and Facebook ids distinct within a run.
 */
package com.valrato.android.shopapp.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.valrato.android.R;
import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.api.request.CreateAccountRequest;
import com.valrato.android.shopapp.api.request.SignInRequest;
import com.valrato.android.shopapp.api.request.SignOutRequest;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.widgets.FacebookConnectInfo;
import com.valrato.android.shopapp.ui.widgets.FacebookUtils;
import com.valrato.android.shopapp.ui.widgets.FacebookUtils.FacebookConnectSignInListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The account jobs (G1–G8) and the install promo (H1–H3), each from its start in TwiceActivity to its result, against the shop server. */
public class AccountsTest extends AppTest {

	/**
	 * Starts at the clock's milliseconds modulo 100000 and is incremented before every use, so no
	 * value repeats within a run.
	 */
	static int unique = (int) (System.currentTimeMillis() % 100000);

	/** A Facebook user (Graph JSON) the stand-in signs in as; a new id each call. */
	static void facebookAccount(String email) {
		// The id and token share one counter value. From 41, the account gets id "fb42" and token
		// "token42", because the increment runs before "token" + unique is read.
		Session.setTestAccount("{\"id\":\"fb" + (++unique) + "\",\"first_name\":\"Pat\",\"last_name\":\"Lee\",\"email\":\"" + email
				+ "\",\"picture\":{\"data\":{\"url\":\"http://127.0.0.1/p.jpg\"}}}", "token" + unique);
	}

	static String newEmail() {
		return "user" + (++unique) + "@accounts.test";
	}

	Class<? extends PageFragment> currentPage() {
		// The page class the top dialog currently shows.
		return top().getContents().getCurrentPage();
	}

	View view(int id) {
		return top().getView().findViewById(id);
	}

	void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	void next() {
		next(top());
	}

	void waitForPage(final Class<? extends PageFragment> page) {
		// Waits for the top dialog, its contents, the page and its contents frame, then lets 300
		// ms more pass before the caller touches the page's views.
		waitUntil(() -> top() != null && top().getContents() != null && top().getContents().getCurrentPage() == page && view(R.id.dialog_contents_frame) != null);
		idle(300);
	}

	/** Waits for the alert with the message (behind the wind-down notice, or over the page), then closes it. */
	void alertSays(final String message) throws Exception {
		// alert() gives the modal alert's message. After hiding it, the wait lasts until the alert
		// is neither showing nor requested, so the next step cannot meet the old one.
		waitUntil(() -> message.equals(alert()));
		dialogs().requestHide(DialogType.MODAL_ALERT);
		waitUntil(() -> !dialogs().isShowing(DialogType.MODAL_ALERT) && !isRequested(DialogType.MODAL_ALERT));
	}

	/** A new account made through the app's requests, with a password or by a Facebook sign-in, signed out again. */
	String newAccount(boolean withPassword) {
		// With a password, the account is created with "pw" through CreateAccountRequest; without
		// one, it comes from a Facebook sign-in with a fresh Facebook id. Either way the test
		// waits for the account to be signed in under the new e-mail, then signs out and waits for
		// that too, so the caller starts signed out.
		final String email = newEmail();
		BackendManager bm = activity.getBackendManager();
		(withPassword ? new CreateAccountRequest(bm, email, "pw")
				: new SignInRequest(bm, new FacebookConnectInfo("Pat", "Lee", "fb" + (++unique), null, email, "token", 3600))).execute(null);
		waitUntil(() -> email.equals(account().getSignedInEmail()));
		new SignOutRequest(bm).execute(null);
		waitUntil(() -> !account().isSignedIn());
		return email;
	}

	void openPromoSplash() {
		openPage(DialogType.INSTALLPROMO, InstallPromoSplashScreen.class, new Bundle());
		waitForPage(InstallPromoSplashScreen.class);
	}

	void submit(Class<? extends PageFragment> page, String email, String password) {
		// Waits for the page first so its fields exist before typing.
		waitForPage(page);
		type(R.id.ui_dialogs_email, email);
		type(R.id.ui_dialogs_password, password);
		next();
	}

	/** Next on the page closes the dialog. */
	void nextCloses(DialogType type) {
		next();
		waitUntil(() -> !dialogs().isShowing(type));
	}

	/** The sign-in page as the drawer's SIGN IN row asks for it. */
	void openSignIn() throws Exception {
		// The tap only has to request SIGNIN; the test then opens the page itself, as the other
		// tests do.
		waitUntil(() -> drawerRow("SIGN IN") != null);
		tap(drawerRow("SIGN IN"));
		assertTrue(isRequested(DialogType.SIGNIN));
		openPage(DialogType.SIGNIN, SignInModalUserPassScreen.class, new Bundle());
		waitForPage(SignInModalUserPassScreen.class);
	}

	// G1
	@Test
	public void signInWithEmailAndPassword() throws Exception {
		// A correct password shows the "Signed In" toast and closes the dialog.
		start();
		openSignIn();
		submit(SignInModalUserPassScreen.class, "jane@example.com", "secret");
		waitUntil(() -> "Signed In".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(account().isSignedIn());
		assertFalse(dialogs().isShowing(DialogType.SIGNIN));
		// G8: the refresh after the sign-in brings the user's details
		waitUntil(() -> "jane@example.com".equals(account().getSignedInEmail()));
	}

	/**
	 * A wrong password brings the server's message in an alert. The account stays signed out and
	 * the sign-in page stays open for another try.
	 */
	@Test
	public void signInErrorsShowTheServersMessageAndStaySignedOut() throws Exception {
		start();
		openSignIn();
		submit(SignInModalUserPassScreen.class, "jane@example.com", "wrong");
		alertSays("The e-mail or password you entered is incorrect.");
		assertFalse(account().isSignedIn());
		// no check on the client: an empty password is sent as it is, and the server answers
		submit(SignInModalUserPassScreen.class, "jane@example.com", "");
		alertSays("The e-mail or password you entered is incorrect.");
		assertFalse(account().isSignedIn());
		assertEquals(SignInModalUserPassScreen.class, currentPage());
	}

	/**
	 * When the account is already signed in, even empty fields close the page with the same toast.
	 */
	@Test
	public void signInWhenAlreadySignedInClosesAsSignedIn() throws Exception {
		start();
		signIn("jane@example.com", "secret");
		openPage(DialogType.SIGNIN, SignInModalUserPassScreen.class, new Bundle());
		submit(SignInModalUserPassScreen.class, "", "");
		waitUntil(() -> "Signed In".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialogs().isShowing(DialogType.SIGNIN));
	}

	// G2
	@Test
	public void facebookSignInAfterADeclinedOne() throws Exception {
		// The first Facebook tap, made with no test account set, signs nobody in. FacebookUtils is
		// then called directly to catch the failure message, and after a test account is set the
		// same button signs in.
		start();
		openSignIn();
		tap(view(R.id.signin_modal_fb_connect));
		idle(500);
		assertFalse(account().isSignedIn());
		// the declined sign-in ends in a failure the caller hears of
		Throwable[] outcome = new Throwable[1];
		FacebookUtils.doFacebookConnectSignIn(activity, new FacebookConnectSignInListener() {
			public void onFacebookConnectSuccess(FacebookConnectInfo info) {
				// A success is stored as an error, so the message check below fails if the sign-in
				// went through.
				outcome[0] = new AssertionError("signed in");
			}

			public void onFacebookConnectFailure(Throwable t) {
				outcome[0] = t;
			}
		});
		waitUntil(() -> outcome[0] != null);
		assertEquals("User declined the log in", outcome[0].getMessage());
		facebookAccount(newEmail());
		tap(view(R.id.signin_modal_fb_connect));
		waitUntil(() -> "Signed In".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(account().isSignedIn());
		assertFalse(dialogs().isShowing(DialogType.SIGNIN));
	}

	// G3
	@Test
	public void facebookUserWithAPasswordAccountsEmailCreatesAnAccount() throws Exception {
		// A Facebook user whose e-mail belongs to a password account is offered merge or create
		// and is still signed out. Create goes to the success page, signed in.
		start();
		String email = newAccount(true);
		openSignIn();
		facebookAccount(email);
		tap(view(R.id.signin_modal_fb_connect));
		waitForPage(FacebookConnectMergeOrCreateScreen.class);
		assertFalse(account().isSignedIn());
		tap(view(R.id.ui_dialogs_facebook_connect_action_create));
		waitForPage(CreateAccountModalSuccessfulScreen.class);
		assertTrue(account().isSignedIn());
		nextCloses(DialogType.SIGNIN);
	}

	// G4
	@Test
	public void facebookUserMergesWithThePasswordAccount() throws Exception {
		start();
		// The password "pw" set by newAccount is the one the merge page needs.
		final String email = newAccount(true);
		openSignIn();
		facebookAccount(email);
		tap(view(R.id.signin_modal_fb_connect));
		waitForPage(FacebookConnectMergeOrCreateScreen.class);
		tap(view(R.id.ui_dialogs_facebook_connect_action_merge));
		submit(FacebookConnectMergeScreen.class, email, "pw");
		waitUntil(() -> "Signed In".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialogs().isShowing(DialogType.SIGNIN));
		waitUntil(() -> email.equals(account().getSignedInEmail()));
	}

	// G5
	@Test
	public void createAccountFromTheCart() throws Exception {
		start();
		((View) findText(activity.getWindow().getDecorView(), "Cart").getParent()).performClick();
		// Clicking the "Cart" label's parent opens the cart panel, whose create-account button the
		// test waits for.
		waitUntil(() -> activity.findViewById(R.id.ui_sidepanel_cart_create_account) != null);
		tap(activity.findViewById(R.id.ui_sidepanel_cart_create_account));
		assertTrue(isRequested(DialogType.CREATEACCOUNT));
		openPage(DialogType.CREATEACCOUNT, CreateAccountModalScreen.class, new Bundle());
		final String email = newEmail();
		submit(CreateAccountModalScreen.class, email, "pw");
		waitForPage(CreateAccountModalSuccessfulScreen.class);
		assertTrue(account().isSignedIn());
		waitUntil(() -> email.equals(account().getSignedInEmail()));
		nextCloses(DialogType.CREATEACCOUNT);
	}

	/**
	 * The first e-mail already has an account, so it gets the server's alert and the create page
	 * stays open. The e-mail of an account made by Facebook sign-in leads to the verification page
	 * and stays signed out.
	 */
	@Test
	public void createAccountErrorsAndTheVerificationNeededPage() throws Exception {
		start();
		String facebookUsersEmail = newAccount(false);
		openPage(DialogType.CREATEACCOUNT, CreateAccountModalScreen.class, new Bundle());
		submit(CreateAccountModalScreen.class, "jane@example.com", "pw");
		alertSays("An account with that e-mail already exists.");
		assertEquals(CreateAccountModalScreen.class, currentPage());
		submit(CreateAccountModalScreen.class, facebookUsersEmail, "pw");
		waitForPage(CreateAccountVerificationNeededScreen.class);
		assertFalse(account().isSignedIn());
		nextCloses(DialogType.CREATEACCOUNT);
	}

	// G6
	@Test
	public void resetPassword() throws Exception {
		// Next with no e-mail shows a toast and stays on the reset page; with an e-mail it moves
		// to the success page.
		start();
		openSignIn();
		tap(view(R.id.signin_modal_forgot_password));
		waitForPage(SignInModalResetPasswordScreen.class);
		next();
		waitUntil(() -> "Please enter your e-mail address.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(SignInModalResetPasswordScreen.class, currentPage());
		// The reset page's e-mail field has its own id, not the one submit fills in.
		type(R.id.signin_modal_email, "jane@example.com");
		next();
		waitForPage(SignInModalResetPasswordSuccessfulScreen.class);
		nextCloses(DialogType.SIGNIN);
	}

	// G7 and G8
	@Test
	public void signOutClearsTheUsersData() throws Exception {
		// Signing in loads the user's details, seen here by the shipping zip. Signing out through
		// the SIGN OUT row clears the e-mail, the store credit and the details.
		start();
		signIn("foo@bar.com", "foobar");
		waitUntil(() -> "94103".equals(details().getShippingAddress().getZip()));
		waitUntil(() -> drawerRow("SIGN OUT") != null);
		tap(drawerRow("SIGN OUT"));
		assertTrue(isRequested(DialogType.SIGNOUT));
		openPage(DialogType.SIGNOUT, SignOutModalScreen.class, new Bundle());
		waitUntil(() -> "Success! You're signed out now!".equals(text(top().getView(), R.id.ui_dialogs_signout_modal_screen_label)));
		assertFalse(account().isSignedIn());
		assertNull(account().getEmail());
		assertNull(account().getStoreCredit());
		waitUntil(() -> details().getShippingAddress().getZip() == null);
		nextCloses(DialogType.SIGNOUT);
	}

	// G8
	@Test
	public void accountInfoShowsTheRefreshedUser() throws Exception {
		// The account info page shows the refreshed e-mail and store credit. Next on it moves to
		// the sign-out page, which signs the user out.
		start();
		signIn("foo@bar.com", "foobar");
		waitUntil(() -> drawerRow("foo@bar.com") != null);
		tap(drawerRow("foo@bar.com"));
		assertTrue(isRequested(DialogType.ACCOUNTINFO));
		openPage(DialogType.ACCOUNTINFO, AccountInfo.class, new Bundle());
		waitForPage(AccountInfo.class);
		assertEquals("foo@bar.com", text(top().getView(), R.id.ui_dialogs_account_info_email));
		assertEquals("$5.00", text(top().getView(), R.id.ui_dialogs_account_info_store_credit));
		next();
		waitForPage(SignOutModalScreen.class);
		waitUntil(() -> !account().isSignedIn());
	}

	// H1
	@Test
	public void newDeviceIsPromptedForThePromoAndTheDrawerLeadsThere() throws Exception {
		// On a new device the promo is requested at start and stays pending. While it does, the
		// drawer's SIGN IN row asks for the promo, not for sign-in.
		newDevice();
		start();
		waitUntil(() -> isRequested(DialogType.INSTALLPROMO));
		assertTrue(account().isInstallPromoPending());
		dialogs().requestHide(DialogType.INSTALLPROMO);
		tap(drawerRow("SIGN IN"));
		assertTrue(isRequested(DialogType.INSTALLPROMO));
		assertFalse(isRequested(DialogType.SIGNIN));
	}

	// H2 and H3
	@Test
	public void promoCreateAccountGrantsThePromo() throws Exception {
		// Creating an account from the promo splash ends on the promo success page, signed in,
		// with the promo no longer pending and its code on the account.
		newDevice();
		start();
		waitUntil(() -> isRequested(DialogType.INSTALLPROMO));
		openPromoSplash();
		tap(view(R.id.ui_dialogs_install_promo_create));
		submit(CreateAccountModalScreen.class, newEmail(), "pw");
		waitForPage(InstallPromoSuccessScreen.class);
		assertTrue(account().isSignedIn());
		assertFalse(account().isInstallPromoPending());
		waitUntil(() -> "INSTALL10".equals(account().getInstallPromo()));
		nextCloses(DialogType.INSTALLPROMO);
	}

	/**
	 * A sign-in from the promo splash ends on the already-redeemed page, with the user signed in.
	 */
	@Test
	public void promoSignInOnARedeemedDevice() throws Exception {
		start(); // on the tests' default device, where start() has redeemed the promo
		openPromoSplash();
		tap(view(R.id.ui_dialogs_install_promo_sign_in));
		submit(SignInModalUserPassScreen.class, "jane@example.com", "secret");
		waitForPage(InstallPromoAlreadyRedeemedScreen.class);
		assertTrue(account().isSignedIn());
		nextCloses(DialogType.INSTALLPROMO);
	}

	/**
	 * The e-mail of an account made by Facebook sign-in leads from the promo to its verification
	 * page, still signed out.
	 */
	@Test
	public void promoCreateAccountNeedingVerification() throws Exception {
		newDevice();
		start();
		String email = newAccount(false);
		openPromoSplash();
		tap(view(R.id.ui_dialogs_install_promo_create));
		submit(CreateAccountModalScreen.class, email, "pw");
		waitForPage(InstallPromoVerificationNeededScreen.class);
		assertFalse(account().isSignedIn());
		nextCloses(DialogType.INSTALLPROMO);
	}

	/**
	 * Merging a Facebook user with the password account, starting from the promo's sign-in, ends
	 * on the promo success page, signed in.
	 */
	@Test
	public void promoFacebookMerge() throws Exception {
		newDevice();
		start();
		String email = newAccount(true);
		openPromoSplash();
		tap(view(R.id.ui_dialogs_install_promo_sign_in));
		waitForPage(SignInModalUserPassScreen.class);
		facebookAccount(email);
		tap(view(R.id.signin_modal_fb_connect));
		waitForPage(FacebookConnectMergeOrCreateScreen.class);
		tap(view(R.id.ui_dialogs_facebook_connect_action_merge));
		submit(FacebookConnectMergeScreen.class, email, "pw");
		waitForPage(InstallPromoSuccessScreen.class);
		assertTrue(account().isSignedIn());
		nextCloses(DialogType.INSTALLPROMO);
	}
}
