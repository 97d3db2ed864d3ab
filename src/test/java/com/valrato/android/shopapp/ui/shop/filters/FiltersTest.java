/*
 * Exercises the filters dialog over a category's results grid. openFilters starts the app, opens
 * the grid, presses the search key to request the SHOWFILTER dialog and opens its
 * SortsSizeColorsWashPage. It keeps the grid and the dialog's decor view in fields that section,
 * firstId and the tests read, so every test must call openFilters first. The tests then change the
 * sort, a size or a brand on that page and wait for the grid to be searched again, checking its
 * count and first item id. Which sections show depends on the category.
 */
package com.valrato.android.shopapp.ui.shop.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.widgets.TwiceCheckbox;
import com.valrato.android.shopapp.ui.widgets.TwiceSearchView;

import org.junit.Test;

/** C4 and C5: the filters dialog and its brand page, each change searching again. */
public class FiltersTest extends AppTest {

	private GridView grid;
	private View page;

	/** Opens the category's grid and, from the search key, its filters page (over the notice). */
	private void openFilters(String category, int results) throws Exception {
		start();
		grid = grid(category);
		// The grid must hold at least the expected results before the dialog opens, so firstId has
		// an item to read.
		waitUntil(() -> grid.getAdapter().getCount() >= results);
		key(KeyEvent.KEYCODE_SEARCH);
		assertTrue(isRequested(DialogType.SHOWFILTER));
		// The whole decor view is kept so that findViewById also reaches the brand page that
		// replaces the first page inside the same dialog.
		page = openPage(DialogType.SHOWFILTER, SortsSizeColorsWashPage.class, new Bundle()).getDialog().getWindow().getDecorView();
		// The size rows are filled later. Shoe categories fill the shoe size container instead of
		// the petite one, so either one counts.
		waitUntil(() -> section(R.id.ui_navbar_filters_petite_sizes_container).getChildCount() > 0
				|| section(R.id.ui_navbar_filters_shoe_sizes_container).getChildCount() > 0);
	}

	private ViewGroup section(int id) {
		return (ViewGroup) page.findViewById(id);
	}

	private String firstId() {
		return ((ShopItem) grid.getAdapter().getItem(0)).getId();
	}

	@Test
	public void filterDialogSortsNarrowsAndClearsTheSearch() throws Exception {
		openFilters("tops", 2);
		// Tops hide the wash section and show colours.
		assertEquals(View.GONE, page.findViewById(R.id.ui_navbar_filters_wash_section).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.ui_navbar_filters_colors_section).getVisibility());
		assertEquals("1000000001", firstId());
		((Spinner) page.findViewById(R.id.ui_navbar_filters_sort)).setSelection(1);
		waitUntil(() -> grid.getAdapter().getCount() == 2 && "1000000002".equals(firstId()));
		// Sizes split into petite and regular sections.
		TwiceCheckbox petite = (TwiceCheckbox) section(R.id.ui_navbar_filters_petite_sizes_container).getChildAt(0);
		assertEquals(1, section(R.id.ui_navbar_filters_petite_sizes_container).getChildCount());
		assertEquals("S (4-6)", text(petite, R.id.ui_widget_checkbox_text));
		assertEquals("M (8-10)", text(section(R.id.ui_navbar_filters_regular_sizes_container).getChildAt(0), R.id.ui_widget_checkbox_text));
		// Ticking the only petite size narrows the search to the one item that has it.
		petite.performClick();
		waitUntil(() -> grid.getAdapter().getCount() == 1 && "1000000001".equals(firstId()));
		// The tap goes to the next button's parent, which holds the text. It drops the size filter
		// and resets the sort to position 0, so both items return in their first order.
		tap((View) page.findViewById(R.id.next_button_text).getParent());
		waitUntil(() -> grid.getAdapter().getCount() == 2 && "1000000001".equals(firstId()));
		assertEquals(0, ((Spinner) page.findViewById(R.id.ui_navbar_filters_sort)).getSelectedItemPosition());
	}

	@Test
	public void sectionsFollowTheCategorysFilterPrefs() throws Exception {
		openFilters("jeans", 1);
		// Jeans show the wash section with its values and hide colours and shoe sizes.
		assertEquals(View.VISIBLE, page.findViewById(R.id.ui_navbar_filters_wash_section).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.ui_navbar_filters_colors_section).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.ui_navbar_filters_shoe_size_section).getVisibility());
		assertTrue(section(R.id.ui_navbar_filters_wash_container).getChildCount() > 0);
		// Navigating to shoes while the dialog is open rebuilds its sections for the new category.
		activity.getUIManager().getNavigationManager().requestNavigateTo("shoes");
		waitUntil(() -> page.findViewById(R.id.ui_navbar_filters_shoe_size_section).getVisibility() == View.VISIBLE
				&& section(R.id.ui_navbar_filters_shoe_sizes_container).getChildCount() > 0);
		assertEquals(View.GONE, page.findViewById(R.id.ui_navbar_filters_size_section).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.ui_navbar_filters_wash_section).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.ui_navbar_filters_colors_section).getVisibility());
	}

	@Test
	public void brandPageSearchBoxFindsTheBrandThatFiltersTheResults() throws Exception {
		openFilters("tops", 2);
		assertEquals("All brands showing", text(page, R.id.ui_navbar_filters_brands_info_label));
		// The info button's parent opens the brand page inside the same dialog.
		tap((View) page.findViewById(R.id.ui_navbar_filters_brands_info_button).getParent());
		waitUntil(() -> page.findViewById(R.id.ui_widget_filterable_values_search_box) != null);
		ListView brands = (ListView) page.findViewById(R.id.ui_widget_filterable_values_list_view);
		waitUntil(() -> brands.getAdapter().getCount() == 2);
		((TwiceSearchView) page.findViewById(R.id.ui_widget_filterable_values_search_box)).getEditText().setText(" CREW");
		// The adapter count is read right away, while its rows are only laid out later, so the
		// test waits for those.
		assertEquals(1, brands.getAdapter().getCount());
		waitUntil(() -> brands.getChildCount() == 1);
		assertEquals("J.Crew", text(brands.getChildAt(0), R.id.ui_widget_checkbox_text));
		brands.getChildAt(0).performClick();
		waitUntil(() -> grid.getAdapter().getCount() == 1 && "1000000002".equals(firstId()));
		// Going back returns to the main page, whose label now counts the one chosen brand.
		tap(page.findViewById(R.id.dialog_back_button));
		waitUntil(() -> page.findViewById(R.id.ui_navbar_filters_sort) != null
				&& "1 brand showing".equals(text(page, R.id.ui_navbar_filters_brands_info_label)));
	}
}
