package com.valrato.android.shopapp.model;

/**
 * Identifiers for the payment gateways we use.
 */
public enum PaymentMethod {
    /**
     * Constants are compared by identity. UNKNOWN is first and so has ordinal 0.
     */
    UNKNOWN, PAYPAL, STRIPE
}
