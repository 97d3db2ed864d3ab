/*
 * Bundles one search response: a raw list of facet results, an ItemResults object and a query ID
 * string. The raw List accepts any element type, so code that reads facetResults must cast each
 * element itself.
 */
package com.valrato.autogen.shopsearch;

import java.io.Serializable;
import java.util.List;

public class ShopSearchAjaxPojo implements Serializable {

	private List facetResults;
	private ItemResults itemResults;
	private String queryID;

	public List getFacetResults() {
		return this.facetResults;
	}

	public void setFacetResults(List facetResults) {
		this.facetResults = facetResults;
	}

	public ItemResults getItemResults(){
		return this.itemResults;
	}

	public void setItemResults(ItemResults itemResults) {
		this.itemResults = itemResults;
	}

	public String getQueryID() {
		return queryID;
	}

	public void setQueryID(String queryID) {
		this.queryID = queryID;
	}
}
