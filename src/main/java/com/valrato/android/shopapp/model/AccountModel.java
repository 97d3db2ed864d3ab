/*
 * Keeps the user's account state (sign-in flag, email, store credit, install promo) in memory and
 * persists it to the preferences file named after this class. The constructor restores saved
 * values, or calls signOut when the saved flag is false, which wipes the file. setSignedIn,
 * signOut and updateAccount each commit their change and then notify listeners with
 * AccountChangedEvent types. Getters for user data return null while signed out, and getEmailHash
 * reuses its last hash while the email is unchanged.
 */
package com.valrato.android.shopapp.model;

import android.content.SharedPreferences;
import android.util.Base64;

import com.valrato.android.shopapp.context.GlobalContext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AccountModel extends Model {

    /**
     * Memo for getEmailHash: the email hashed last and its result, reused until the email differs.
     */
    private String lastHashedEmail = null;
    private String lastHash = null;

    private String email;
    private Integer storeCredit;
    private String installPromo;
    private boolean signedIn;
    private boolean installPromoPending;

    public AccountModel(PersistentSettings context) {
        super(context);

        SharedPreferences state = context.getPreferences(this.getClass().getCanonicalName());

        signedIn = state.getBoolean("SIGNED_IN", false);
        // The pending-promo flag is never persisted, so every new instance starts with it false.
        installPromoPending = false;
        if (!signedIn) {
            // No listener can be registered yet, so the two events signOut sends here reach no
            // one; the call resets the fields and wipes the stored keys.
            signOut();
        } else {
            email = state.getString("EMAIL", null);
            storeCredit = state.getInt("STORE_CREDIT", -1);
            // -1 marks a missing credit, so a stored -1 comes back as null.
            if (storeCredit == -1) {
                storeCredit = null;
            }
            installPromo = state.getString("INSTALL_PROMO", null);
        }
    }

    public void setInstallPromoPending(boolean installPromoPending) {
        this.installPromoPending = installPromoPending;
    }

    public boolean isInstallPromoPending() {
        return installPromoPending;
    }

    /**
     * Whether the user dismissed the installation promo; read from the stored key, false until set.
     */
    public boolean isInstallationPromoDismissed() {
        return context.getPreferences(this.getClass().getCanonicalName()).getBoolean("INSTALL_PROMO_DISMISSED", false);
    }

    protected void signOut() {
        signedIn = false;
        email = null;
        storeCredit = null;
        installPromoPending = false;
        installPromo = null;

        // clear() removes every key in this file, including INSTALL_PROMO_DISMISSED, before
        // SIGNED_IN is written back as false.
        context.getPreferences(this.getClass().getCanonicalName())
                .edit()
                .clear()
                .putBoolean("SIGNED_IN", signedIn)
                .commit();

        // Listeners get the sign-in change first, then the account change.
        super.notifyListeners(new AccountChangedEvent(this, AccountChangedEvent.TYPE_SIGN_IN_STATE_CHANGED));
        super.notifyListeners(new AccountChangedEvent(this, AccountChangedEvent.TYPE_ACCOUNT_CHANGED));
    }

    /**
     * Signing out goes through signOut and wipes account data; signing in only saves the flag and
     * sends the sign-in event, leaving email and credit as they are until updateAccount.
     */
    public void setSignedIn(boolean isSignedIn) {
        // Only do work if this actually results in a change.
        if (this.signedIn != isSignedIn) {
            // Call the sign-out routine instead, if we signed out.
            if (this.signedIn && !isSignedIn) {
                signOut();
            } else {
                this.signedIn = isSignedIn;
                this.installPromoPending = false;

                context.getPreferences(this.getClass().getCanonicalName())
                        .edit()
                        .putBoolean("SIGNED_IN", signedIn)
                        .commit();

                super.notifyListeners(new AccountChangedEvent(this, AccountChangedEvent.TYPE_SIGN_IN_STATE_CHANGED));
            }
        }
    }

    /**
     * No sign-in check here: values are saved even while signed out, but the sign-in-gated getters
     * hide them.
     */
    public void updateAccount(String email, Integer storeCredit, String installPromo) {
        this.email = email;
        this.storeCredit = storeCredit;
        this.installPromo = installPromo;

        // A missing store credit is stored as -1, which the constructor reads back as null.
        context.getPreferences(this.getClass().getCanonicalName())
                .edit()
                .putString("EMAIL", email)
                .putInt("STORE_CREDIT", storeCredit != null ? storeCredit : -1)
                .putString("INSTALL_PROMO", installPromo)
                .commit();

        super.notifyListeners(new AccountChangedEvent(this, AccountChangedEvent.TYPE_ACCOUNT_CHANGED));
    }

    public String getStoreCreditText() {
        return signedIn && storeCredit != null ? GlobalContext.getInstance().formatPrice(storeCredit) : null;
    }

    public String getSignedInEmail() {
        return signedIn ? email : null;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public Integer getStoreCredit() {
        return storeCredit;
    }

    public boolean isStoreCreditAvailable() {
        // A credit of 0 counts as unavailable, as does null.
        return signedIn && storeCredit != null && storeCredit > 0;
    }

    public String getEmail() {
        // Unlike getSignedInEmail, returns the field whatever the sign-in state.
        return email;
    }

    public String getInstallPromo() {
        return installPromo;
    }

    /**
     * The signed-in user's id, which is the signed-in e-mail address; null while signed out.
     */
    public String getUserId() {
        return getSignedInEmail();
    }

    public String getDebugInfo() {
        return "signedIn=" + signedIn + " storeCredit=" + storeCredit + " installPromo=" + installPromo
                + " pendingRefresh=" + installPromoPending;
    }

    /**
     * Base-64 encoded SHA256 of the signed-in e-mail address, or empty string if no user is signed in.
     */
    public String getEmailHash() {
        // If no one is signed in, return the empty string.
        if (!signedIn || email == null) {
            return "";
        }
        // Example: two calls with the same email hash once; the second returns lastHash.
        if (email.equals(lastHashedEmail)) {
            return lastHash;
        }
        lastHash = sha256Base64(email);
        lastHashedEmail = email;
        return lastHash;
    }

    /**
     * Hashes str's bytes in the platform default charset with SHA-256; the 32-byte digest is 256
     * bits, which unpadded Base64 writes as 43 characters on one line.
     */
    public static String sha256Base64(String str) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Android SDK should have SHA-256 bundled. If we can't find it, we can't possibly recover.
            throw new RuntimeException(e);
        }
        digest.update(str.getBytes());
        byte[] hashedBytes = digest.digest();
        return Base64.encodeToString(hashedBytes, Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
