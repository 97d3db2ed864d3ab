/*
 * Tells listeners that the cart changed, tagged with one of three type codes, and keeps the
 * CartModel that sent it.
 */
package com.valrato.android.shopapp.model;

public class CartChangedEvent extends ModelEvent {

    public static final int TYPE_EXPIRATION_CHANGED	= 3002;
    public static final int TYPE_ITEM_COUNT_CHANGED	= 3001;
    public static final int TYPE_FULL_UPDATE = 3003;

    final CartModel cart;

    protected CartChangedEvent(CartModel model, int type) {
        super(model, type);
        this.cart = model;
    }
}
