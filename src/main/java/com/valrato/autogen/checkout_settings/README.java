/*
 * Declares an empty public class with no fields or methods.
 */
package com.valrato.autogen.checkout_settings;

public class README {}
