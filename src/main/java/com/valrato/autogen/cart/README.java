/*
 * Declares an empty public class with no fields or methods.
 */
package com.valrato.autogen.cart;

public class README {}
