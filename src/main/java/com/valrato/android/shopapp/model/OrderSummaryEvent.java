/*
 * Event that OrderSummary posts to its listeners, with type 8001, from recalculate.
 */
package com.valrato.android.shopapp.model;

public class OrderSummaryEvent extends ModelEvent
{
	public OrderSummaryEvent(OrderSummary o, int t)
	{
		super(o, t);
		orderSummary = o;
	}

	final OrderSummary orderSummary;
}
