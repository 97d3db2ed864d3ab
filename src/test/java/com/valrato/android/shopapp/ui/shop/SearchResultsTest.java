/*
 * Checks the category results grid against the test server. Reflection changes private settings of
 * the search manager and the backend client during a test: one test shrinks the page size to force
 * paging, and another points the client at an unreachable address and then back. The tests read
 * the grid's adapter for its data and the empty view's text for the no-results and failed states.
 */
package com.valrato.android.shopapp.ui.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.model.FilterStore;
import com.valrato.android.shopapp.model.FilterType;
import com.valrato.android.shopapp.request.CookieRequest;
import com.valrato.android.shopapp.search.SearchManager;
import com.valrato.android.shopapp.search.ShopItem;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** C3: a category's results grid from the shop server. */
public class SearchResultsTest extends AppTest {

	private TextView emptyText() {
		return (TextView) activity.findViewById(R.id.ui_shop_search_results_fragment_gridview_default_view_no_results);
	}

	/**
	 * The class is passed explicitly because getDeclaredField sees only fields that class itself
	 * declares, not inherited ones.
	 */
	private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	@Test
	public void categoryGridLoadsPageAfterPage() throws Exception {
		start();
		// Three results a page, so the shop's items come in several pages.
		set(activity.getBackendManager().getSearchManager(), SearchManager.class, "resultsPerQuery", 3);
		GridView grid = grid("all");
		// With three results a page, more than six items means at least three pages were loaded.
		waitUntil(() -> grid.getAdapter().getCount() > 6);
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// HashSet.add returns false on a repeat, so any item loaded on two pages fails the
			// test.
			assertTrue(ids.add(((ShopItem) grid.getAdapter().getItem(i)).getId()));
		}
		waitUntil(() -> grid.getChildCount() > 0);
		ShopItem first = (ShopItem) grid.getAdapter().getItem(0);
		// The first cell must show the brand display name and price text of the adapter's first
		// item.
		assertEquals(first.getBrand().getDispName(), ((TextView) grid.getChildAt(0).findViewById(R.id.search_result_view_brand)).getText());
		assertEquals(first.getPriceText(), ((TextView) grid.getChildAt(0).findViewById(R.id.search_result_view_list_price)).getText());
	}

	@Test
	public void noResultsTextClearsTheFiltersWhenTapped() {
		start();
		GridView grid = grid("tops");
		waitUntil(() -> grid.getAdapter().getCount() == 2);
		FilterStore filters = activity.getBackendManager().getSearchManager().getFilterStore();
		// Adding a brand filter starts a new search. Here it matches none of the two results.
		filters.addFilter(FilterType.BRAND, "levis");
		waitUntil(() -> grid.getAdapter().getCount() == 0 && emptyText().getVisibility() == View.VISIBLE
				&& "No results. Tap here to clear filters.".equals(emptyText().getText().toString()));
		// Tapping the empty text removes every filter, and the unfiltered search brings back both
		// results.
		tap(emptyText());
		assertEquals(0, filters.countFilters());
		waitUntil(() -> grid.getAdapter().getCount() == 2);
	}

	@Test
	public void failedSearchShowsTheRetryTextAndSearchesAgain() throws Exception {
		start();
		// The server is out of reach (a closed port) for the first search only.
		CookieRequest gateway = activity.getBackendManager().getBackendClient();
		set(gateway, CookieRequest.class, "baseUrl", "http://127.0.0.1:9/");
		GridView grid = grid("tops");
		// The failed search shows the retry text in the grid's empty view.
		waitUntil(() -> "Failed to reach Shopfront; retrying soon...".equals(emptyText().getText().toString()));
		set(gateway, CookieRequest.class, "baseUrl", server.getUrl());
		waitUntil(() -> grid.getAdapter().getCount() == 2);
	}
}
