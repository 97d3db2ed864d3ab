/*
 * Checks the account model's signed-in state and the install promo under Robolectric. The first
 * test drives an AccountModel directly, then builds fresh models over the same PersistentSettings
 * to read back what was stored. The other two tests start the app as an unseen device through
 * startOnANewDevice and let the cart timer run with tick before they look at the dialog requests.
 * The activity, controller, dialogs and waiting helpers come from AppTest.
 */
package com.valrato.android.shopapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the account and install-promo jobs rest on. */
public class AccountRulesTest extends AppTest {

	/**
	 * Seeded from the clock so tick messages differ between runs. Each tick also increments it, so
	 * the awaited text never equals a toast that is already showing.
	 */
	static int unique = (int) (System.currentTimeMillis() % 100000);

	/** Starts the app as a device the shop server has not seen, which it offers the install promo. */
	void startOnANewDevice(Intent intent) {
		newDevice();
		start(intent);
		// Returns only once the model flags the promo as pending, so every caller starts from that
		// state.
		waitUntil(() -> account().isInstallPromoPending());
	}

	/** Waits until a whole run of the cart timer task has passed: each run shows the queued messages. */
	void tick() {
		// Two messages are needed because a run already under way may show the first one. The
		// second is queued only after the first was shown, so its toast proves that a later run
		// went through.
		for (int i = 0; i < 2; i++) {
			final String message = "tick" + (++unique);
			activity.getBackendManager().sendMessage(message);
			waitUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void signedInStateIsAnnouncedPersistedAndWipedOnSignOut() {
		PersistentSettings settings = new PersistentSettings(RuntimeEnvironment.getApplication());
		AccountModel model = new AccountModel(settings);
		final List<Integer> events = new ArrayList<Integer>();
		ModelListener listener = (m, event) -> events.add(event.getType());
		model.addListener(listener);
		assertFalse(model.isSignedIn());
		model.setInstallPromoPending(true);
		model.setSignedIn(true);
		// The repeated sign-in is not announced again, so only one event arrives. Signing in also
		// drops the pending promo.
		model.setSignedIn(true);
		assertEquals(Arrays.asList(1001), events);
		assertFalse(model.isInstallPromoPending());
		model.updateAccount("a@accounts.test", 500, "INSTALL10");
		// Credit is kept in cents: 500 shows as $5.00.
		assertEquals("$5.00", model.getStoreCreditText());
		AccountModel restored = new AccountModel(settings);
		assertTrue(restored.isSignedIn());
		assertEquals("a@accounts.test", restored.getSignedInEmail());
		assertEquals(Integer.valueOf(500), restored.getStoreCredit());
		assertEquals("INSTALL10", restored.getInstallPromo());
		// A null credit is stored as null; the earlier 500 is not kept.
		restored.updateAccount("a@accounts.test", null, null);
		assertNull(new AccountModel(settings).getStoreCredit());

		events.clear();
		model.setSignedIn(false);
		assertEquals(Arrays.asList(1001, 1002), events);
		assertNull(model.getSignedInEmail());
		assertNull(model.getStoreCreditText());
		AccountModel afterSignOut = new AccountModel(settings);
		assertFalse(afterSignOut.isSignedIn());
		assertNull(afterSignOut.getEmail());
		assertNull(afterSignOut.getInstallPromo());
	}

	@Test
	public void promoIsPromptedOncePerTaskChain() throws Exception {
		startOnANewDevice(new Intent(Intent.ACTION_MAIN));
		waitUntil(() -> isRequested(DialogType.INSTALLPROMO));
		dialogs().requestHide(DialogType.INSTALLPROMO);
		tick();
		assertFalse(isRequested(DialogType.INSTALLPROMO));
		// Recreating the activity keeps the promo pending, but it is not prompted again in the
		// same task.
		controller.recreate();
		activity = controller.get();
		tick();
		assertTrue(account().isInstallPromoPending());
		assertFalse(isRequested(DialogType.INSTALLPROMO));
	}

	@Test
	public void promoIsNotPromptedOnADirectedLaunch() throws Exception {
		// A VIEW intent with a shop link marks the launch as directed, and that suppresses the
		// prompt.
		startOnANewDevice(new Intent(Intent.ACTION_VIEW, Uri.parse("valrato://shop/tops")));
		assertTrue(activity.getUIManager().isDirectedActivity());
		tick();
		assertFalse(isRequested(DialogType.INSTALLPROMO));
	}
}
