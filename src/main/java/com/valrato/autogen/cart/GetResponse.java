/*
 * Holds a cart together with a raw list of unavailable items. Each field is null until its setter
 * stores a reference.
 */
package com.valrato.autogen.cart;

import java.util.List;

public class GetResponse {

    private Cart cart;
    private List unavailableItems;

    public Cart getCart() {
        return cart;
    }

    public void setCart(Cart cart) {
        this.cart = cart;
    }

    public List getUnavailableItems() {
        return unavailableItems;
    }

    public void setUnavailableItems(List unavailableItems) {
        this.unavailableItems = unavailableItems;
    }
}
