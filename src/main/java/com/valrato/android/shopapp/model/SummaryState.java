/*
 * NULL marks a fresh empty cart; only KNOWN lets prices show.
 */
package com.valrato.android.shopapp.model;

public enum SummaryState
{
	UNKNOWN, NULL, KNOWN
}
