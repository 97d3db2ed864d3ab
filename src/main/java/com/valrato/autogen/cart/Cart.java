/*
 * Holds the server's cart reply with plain get/set pairs and no logic; nothing here parses nowDt
 * or expirationDt or compares status, so checking for expiry is left to callers.
 */
package com.valrato.autogen.cart;

import com.valrato.autogen.shopsearch.Items;

import java.util.List;

/**
 * The server's cart: its status ("expired" once the hold has lapsed), the server's current time
 * and the hold's expiry as timestamp strings, and the held items. All stay null until set, and the
 * setter keeps the caller's list rather than a copy.
 */
public class Cart {

    private String status;
    private String nowDt;
    private String expirationDt;
    private List<Items> items;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNowDt() {
        return nowDt;
    }

    public void setNowDt(String nowDt) {
        this.nowDt = nowDt;
    }

    public String getExpirationDt() {
        return expirationDt;
    }

    public void setExpirationDt(String expirationDt) {
        this.expirationDt = expirationDt;
    }

    /**
     * The stored list itself is returned, so changes through it change this cart.
     */
    public List<Items> getItems() {
        return items;
    }

    public void setItems(List<Items> items) {
        this.items = items;
    }
}
