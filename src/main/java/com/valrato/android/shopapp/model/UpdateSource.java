/*
 * Which side made a checkout-details change; carried on its commit events.
 */
package com.valrato.android.shopapp.model;

public enum UpdateSource
{
	SERVER,
	UI,
	BACKEND
}
