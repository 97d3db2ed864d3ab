/*
 * Carries an account change to model listeners, tagged with one of the two type codes, and keeps
 * the AccountModel that sent it.
 */
package com.valrato.android.shopapp.model;

public class AccountChangedEvent extends ModelEvent {

    public static final int TYPE_ACCOUNT_CHANGED = 1002;
    public static final int TYPE_SIGN_IN_STATE_CHANGED = 1001;

    final AccountModel owner;

    protected AccountChangedEvent(AccountModel model, int type) {
        super(model, type);
        this.owner = model;
    }
}
