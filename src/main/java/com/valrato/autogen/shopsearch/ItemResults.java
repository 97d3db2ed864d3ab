/*
 * Raw List with no element type, so each item is cast by whoever reads it; getItems returns the
 * stored list itself.
 */
package com.valrato.autogen.shopsearch;

import java.io.Serializable;
import java.util.List;

/**
 * The item part of a search response. The list stays null until set and is kept as passed.
 */
public class ItemResults implements Serializable {

	private List items;

	public List getItems() {
		return items;
	}

	public void setItems(List items) {
		this.items = items;
	}
}
