/*
 * Tracks app-wide flags: first boot after install, whether a purchase was ever finished, whether
 * the rate prompt was shown and whether the nav drawer is open. The constructor loads them from
 * the preferences file named after the class, and each marker writes back only when its flag
 * actually flips. A separate PAYPAL_DIED flag lives only in storage: setPaypalDied writes it, and
 * checkPaypalDied logs an error if it was left true, then clears it.
 */
package com.valrato.android.shopapp.model;

import android.content.SharedPreferences;

import com.valrato.android.shopapp.AppLog;

public class AppState extends Model {
    protected boolean firstBoot;  // True if this is the first boot after we've been installed.
    protected boolean purchaseConducted;  // True if they've ever finished a purchase in the history of the app install.
    protected boolean rateAppShown;  // True if the prompt to rate the app has been displayed at least once.
    protected boolean navDrawerOpen;

    public boolean isFirstBoot() {
        return firstBoot;
    }

    public AppState(PersistentSettings context) {
        super(context);

        SharedPreferences state = context.getPreferences(this.getClass().getCanonicalName());

        purchaseConducted = state.getBoolean("PURCHASE_CONDUCTED", false);
        rateAppShown = state.getBoolean("RATE_APP_SHOWN", false);
        // The drawer counts as open until a closed state has been saved.
        navDrawerOpen = state.getBoolean("NAV_DRAWER_OUT", true);
        // True only while the key is absent; the constructor then saves false, so any later
        // AppState in the same install reads false.
        firstBoot = state.getBoolean("FIRST_BOOT", true);

        // Remember that we've booted once before.
        state.edit().putBoolean("FIRST_BOOT", false).commit();
    }

    public void checkPaypalDied() {
        SharedPreferences state = context.getPreferences(this.getClass().getCanonicalName());
        boolean appDied = state.getBoolean("PAYPAL_DIED", false);
        if (appDied) {
            AppLog.error("[Checkout] App appears to have died or crashed while inside paypal.");
        }
        // Cleared on every check, so one leftover flag is reported only once.
        state.edit()
            .putBoolean("PAYPAL_DIED", false)
            .commit();
    }

    public void setPaypalDied(boolean died) {
        context.getPreferences(this.getClass().getCanonicalName())
                .edit()
                .putBoolean("PAYPAL_DIED", died)
                .commit();
    }

    public void markPurchaseConducted() {
        if (!purchaseConducted) {
            purchaseConducted = true;
            context.getPreferences(this.getClass().getCanonicalName())
                    .edit()
                    .putBoolean("PURCHASE_CONDUCTED", purchaseConducted)
                    .commit();
        }
    }

    public void markRateAppShown() {
        if (!rateAppShown) {
            rateAppShown = true;
            context.getPreferences(this.getClass().getCanonicalName())
                    .edit()
                    .putBoolean("RATE_APP_SHOWN", rateAppShown)
                    .commit();
        }
    }

    /**
     * True only after a purchase and before the prompt is shown; once markRateAppShown runs it
     * stays false.
     */
    public boolean shouldShowRate() {
        return purchaseConducted && !rateAppShown;
    }

    public boolean isNavDrawerOpen() {
        return navDrawerOpen;
    }

    public void closeNavDrawer() {
        if (navDrawerOpen) {
            navDrawerOpen = false;

            context.getPreferences(getClass().getCanonicalName())
                    .edit()
                    .putBoolean("NAV_DRAWER_OUT", navDrawerOpen)
                    .commit();
        }
    }
}
