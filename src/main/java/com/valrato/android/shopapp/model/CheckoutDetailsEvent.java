/*
 * Event sent to a CheckoutDetails model's listeners, carrying the model, an event type and the
 * change's UpdateSource.
 */
package com.valrato.android.shopapp.model;

public class CheckoutDetailsEvent extends ModelEvent
{
	protected CheckoutDetailsEvent(CheckoutDetails m, int t, UpdateSource source)
	{
		super(m, t);
		checkoutDetails = m;
		this.source = source;
	}

	final CheckoutDetails checkoutDetails;
	private final UpdateSource source;

	public UpdateSource getSource()
	{
		return source;
	}
}
