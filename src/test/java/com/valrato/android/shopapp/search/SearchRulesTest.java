/*
 * Covers the search internals: filter parameters per category, the request throttle, facet
 * decoding, and filter selection with its persistence. client builds a BackendManager whose
 * scheduleDelayed only records each runnable and its delay in two index-aligned lists. A held
 * completion therefore runs only when a test calls it. params writes a FilterStore's filters for a
 * category into fresh JSON. Throttle state lives in SearchSession's static fields, so the throttle
 * test resets them first.
 */
package com.valrato.android.shopapp.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.model.FilterStore;
import com.valrato.android.shopapp.model.FilterType;
import com.valrato.android.shopapp.model.ModelListener;
import com.valrato.android.shopapp.model.PersistentSettings;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.autogen.shopsearch.FacetResults;
import com.valrato.autogen.shopsearch.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules under the search jobs: request parameters, throttle, facet decoding, filter selection. */
public class SearchRulesTest extends AppTest {

	/** Runnables the client was asked to run later, with their delays. */
	private final List<Runnable> delayed = new CopyOnWriteArrayList<Runnable>();
	/**
	 * Copy-on-write lists are used because scheduleDelayed may add from other threads while the
	 * test polls them. delays and delayed share indexes.
	 */
	private final List<Long> delays = new CopyOnWriteArrayList<Long>();

	private BackendManager client() {
		client = new BackendManager(RuntimeEnvironment.getApplication()) {
			@Override
			public synchronized void scheduleDelayed(Runnable runnable, long timeInMs) {
				delayed.add(runnable);
				delays.add(timeInMs);
			}
		};
		return client;
	}

	private static JSONObject params(FilterStore store, String category) throws Exception {
		JSONObject params = new JSONObject();
		store.putFiltersJson(category, params);
		return params;
	}

	@Test
	public void filterParametersFollowTheCategory() throws Exception {
		FilterStore store = new FilterStore(new PersistentSettings(RuntimeEnvironment.getApplication()));
		for (FilterType type : FilterType.values()) {
			store.addFilter(type, "a");
			store.addFilter(type, "b");
		}
		JSONObject tops = params(store, "tops");
		// Selected values are joined with commas in no fixed order.
		assertTrue(Arrays.asList("a,b", "b,a").contains(tops.getString("color")));
		// Each category sends only its own facets. Tops take color, size, clothing-size and brand;
		// jeans take wash and size; shoes take shoe-size, color and brand. "all" takes shoe-size
		// and size, but not color or wash.
		assertTrue(tops.has("size") && tops.has("clothing-size") && tops.has("brand"));
		assertFalse(tops.has("wash") || tops.has("shoe-size"));
		JSONObject jeans = params(store, "jeans");
		assertTrue(jeans.has("wash") && jeans.has("size"));
		assertFalse(jeans.has("color") || jeans.has("shoe-size"));
		JSONObject shoes = params(store, "shoes");
		assertTrue(shoes.has("shoe-size") && shoes.has("color") && shoes.has("brand"));
		assertFalse(shoes.has("size") || shoes.has("clothing-size") || shoes.has("wash"));
		JSONObject all = params(store, "all");
		assertTrue(all.has("shoe-size") && all.has("size"));
		assertFalse(all.has("color") || all.has("wash"));
		// A facet with nothing selected is left out; the sort index maps to its name, "" outside.
		store.clearFilters();
		assertEquals(0, params(store, "tops").length());
		assertEquals("lowest-price", FilterStore.getSortOption(1));
		assertEquals("", FilterStore.getSortOption(3));
	}

	@Test
	public void elevenSearchesWithinTwoSecondsHoldTheirCompletionsTenSeconds() throws Exception {
		BackendManager client = client();
		List<SearchSession> sessions = new ArrayList<SearchSession>();
		synchronized (server) {
			// The server answers nothing while its lock is held, so no completion runs in between.
			SearchSession.recentRequestTimes.clear();
			SearchSession.throttled = false;
			for (int i = 0; i < 11; i++) {
				sessions.add(new SearchSession(client, "tops", client.getSearchManager().getFilterStore()));
				sessions.get(i).startSearch();
				// Only the eleventh start inside the window sets throttled.
				assertEquals(i == 10, SearchSession.throttled);
			}
		}
		// Each answered search waits 10 s instead of completing.
		waitUntil(() -> delays.stream().filter(d -> d == 10000L).count() == 11);
		assertEquals(SearchState.INIT, sessions.get(10).getState());
		// A held completion lifts the throttle; past the 2 s window the next search completes at once.
		delayed.get(delays.indexOf(10000L)).run();
		assertFalse(SearchSession.throttled);
		idle(2100);
		SearchSession next = new SearchSession(client, "tops", client.getSearchManager().getFilterStore());
		next.startSearch();
		waitUntil(() -> next.getState() == SearchState.SEARCH_SUCCESSFUL);
		// The later search completes without a new hold, so the count stays at 11.
		assertEquals(11, delays.stream().filter(d -> d == 10000L).count());
	}

	@Test
	public void facetsDecodeOnlyForTheCurrentJson() throws Exception {
		BackendManager client = client();
		SearchSession session = new SearchSession(client, "tops", client.getSearchManager().getFilterStore());
		List<List<FacetResults>> heard = new ArrayList<List<FacetResults>>();
		SearchListener listener = new SearchListener() {
			@Override public void onSearchResultsChanged(SearchSession search) {}
			@Override public void onFacetResultsDecoded(SearchSession search, List<FacetResults> results) {
				heard.add(results);
			}
		};
		session.addListener(listener);
		String json = "[{\"name\":\"color\",\"values\":[{\"canName\":\"red\",\"dispName\":\"Red\",\"isAvailable\":true,\"isSelected\":false}]}]";
		// A decode whose JSON no longer matches the session's facetJson is dropped: no results are
		// stored and the listener is not called.
		session.facetJson = "[]";
		new FacetDecodeTask(session, json).run();
		assertNull(session.facetResults);
		assertTrue(heard.isEmpty());
		session.facetJson = json;
		new FacetDecodeTask(session, json).run();
		assertEquals(1, heard.size());
		FacetResults color = session.getFacetResults().get(0);
		assertEquals("color", color.getName());
		Values red = (Values) color.getValues().get(0);
		assertEquals("Red", red.getDispName());
		assertTrue(red.getIsAvailable());
		// decodingFacets is set before a malformed decode, to show that the task clears it even
		// when parsing throws.
		session.decodingFacets = true;
		try {
			new FacetDecodeTask(session, "[{").run();
			fail();
		} catch (RuntimeException expected) {
			assertFalse(session.decodingFacets);
		}
	}

	@Test
	public void filterSelectionIsSyncedKeptAndCleared() throws Exception {
		PersistentSettings settings = new PersistentSettings(RuntimeEnvironment.getApplication());
		FilterStore store = new FilterStore(settings);
		List<Integer> events = new ArrayList<Integer>();
		ModelListener listener = (model, event) -> events.add(event.getType());
		store.addListener(listener);
		store.addFilter(FilterType.BRAND, "zara");
		store.addFilter(FilterType.BRAND, "gone");
		store.setSortType(2);
		List<Values> values = new ArrayList<Values>();
		for (String name : new String[] {"gap", "zara"}) {
			Values value = new Values();
			value.setCanName(name);
			value.setDispName(name);
			value.setIsAvailable(true);
			value.setIsSelected(true);
			values.add(value);
		}
		// The server marked gap and zara as selected. After syncing, only values the store holds
		// stay selected, so gap is cleared.
		store.syncSelection(values, FilterType.BRAND);
		assertEquals(3, values.size());
		assertFalse(values.get(0).getIsSelected());
		assertTrue(values.get(1).getIsSelected());
		// A selected value the server no longer offers stays, selected and unavailable.
		assertEquals("gone", values.get(2).getCanName());
		assertTrue(values.get(2).getIsSelected() && !values.get(2).getIsAvailable());
		// Filters and sort type are persisted, so a new store over the same settings reads them
		// back.
		FilterStore reloaded = new FilterStore(settings);
		assertEquals(2, reloaded.getFilters(FilterType.BRAND).size());
		assertEquals(2, reloaded.getSortType());
		events.clear();
		store.clearFilters();
		// Clearing announces 2002 and then 2001, and it wipes the stored filters and the sort
		// type.
		assertEquals(Arrays.asList(2002, 2001), events);
		assertEquals(0, new FilterStore(settings).countFilters());
		assertEquals(0, new FilterStore(settings).getSortType());
	}
}
