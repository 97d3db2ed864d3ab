package com.valrato.android.shopapp.model;

/**
 * An applied coupon, immutable: its discounted total, free-shipping and final-sale flags, code
 * (label), description (value) and the number of discounted items, stored exactly as given.
 */
public class CheckoutOption  {

    final boolean freeShipping, finalSale;
    final int discountedTotal, itemCount;
    final String label, value;
    final CheckoutModel model;

    public int getDiscountedTotal() {
        return discountedTotal;
    }

    public boolean isFreeShipping() {
        return freeShipping;
    }

    public boolean isFinalSale() {
        return finalSale;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public int getItemCount() {
        return itemCount;
    }

    public CheckoutOption(CheckoutModel model, int discountedTotal, boolean freeShipping, boolean finalSale, String label, String value, int itemCount) {
        this.model = model;
        this.discountedTotal = discountedTotal;
        this.freeShipping = freeShipping;
        this.finalSale = finalSale;
        this.label = label;
        this.value = value;
        this.itemCount = itemCount;
    }
}
