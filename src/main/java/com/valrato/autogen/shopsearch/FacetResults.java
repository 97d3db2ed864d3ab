/*
 * Raw List, so nothing checks element types; callers cast each value, and a wrong element fails
 * only where it is cast. Serializable only if its elements are.
 */
package com.valrato.autogen.shopsearch;

import java.io.Serializable;
import java.util.List;

/**
 * One facet of a search, e.g. "brand" or "size", with its values (Values). Both stay null until
 * set, and the list is kept as passed rather than copied, so sorting it sorts the facet.
 */
public class FacetResults implements Serializable {

	private String name;
	private List values;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List getValues() {
		return values;
	}

	public void setValues(List values) {
		this.values = values;
	}
}
