/*
 * Drives the home screen's hero pager through the AppTest harness. Each test starts the app, takes
 * the central fragment as the HeroViewPagerFragment and moves between heroes by tapping the
 * pager's arrow views. showHero and current find the visible HeroFragment through the pager's
 * child fragment manager. The tests check three things: each hero page loads its image and two
 * brand labels, a brand label opens a category with the brand filter already set, and every hero
 * resource has two category links and an image in every listed size.
 */
package com.valrato.android.shopapp.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.model.FilterType;
import com.valrato.android.shopapp.ui.UIManager;
import com.valrato.android.shopapp.ui.UIManager.HeroResourcesBrandsResponse;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class HomeTest extends AppTest {

	@Test
	public void heroPagerShowsEachHeroWithItsBrandLinks() {
		start();
		// The cast relies on the home pager being the central fragment right after start.
		HeroViewPagerFragment pager = (HeroViewPagerFragment) central();
		HeroFragment first = showHero(pager, 0);
		// Both the image and the label text arrive asynchronously, so the test waits until the
		// drawable is a decoded BitmapDrawable and the bottom label is filled before it reads the
		// top label.
		waitUntil(() -> first.iview.getDrawable() instanceof BitmapDrawable && "Shop Zara".equals(first.bottomBrand.getText().toString()));
		assertEquals("Shop Ann Taylor", first.topBrand.getText().toString());
		tap(pager.getView().findViewById(R.id.looks_screen_right_arrow));
		HeroFragment second = current(pager);
		waitUntil(() -> "Shop Michael Kors".equals(second.bottomBrand.getText().toString()));
		assertTrue(second.iview.getDrawable() instanceof BitmapDrawable);
		tap(pager.getView().findViewById(R.id.looks_screen_left_arrow));
		// The check goes through currentHero because the pager's item position after going right
		// and then left need not equal the hero index.
		assertEquals(0, pager.pagerAdapter.currentHero(pager.viewPager.getCurrentItem()));
	}

	@Test
	public void heroBrandLinkShowsItsCategoryFilteredToTheBrands() {
		start();
		HeroFragment hero = showHero((HeroViewPagerFragment) central(), 0);
		waitUntil(() -> "Shop Zara".equals(hero.bottomBrand.getText().toString()));
		// Tapping the bottom brand label navigates to that link's category target and fills the
		// brand filter of the search manager's FilterStore.
		tap(hero.bottomBrand);
		assertEquals("pants", target());
		// The brand filters are compared as a set, so their order does not matter, but there must
		// be exactly these six and no others.
		assertEquals(new HashSet<String>(Arrays.asList("zara", "urban-outfitters", "bcbgmaxazria", "anthropologie", "topshop", "asos")),
				activity.getBackendManager().getSearchManager().getFilterStore().getFilters(FilterType.BRAND));
		// the server answers the search with the Zara trousers only, not the other pants
		waitUntil(() -> activity.findViewById(R.id.ui_shop_search_results_fragment_gridview) != null
				&& ((GridView) activity.findViewById(R.id.ui_shop_search_results_fragment_gridview)).getCount() == 1
				&& findText(activity.findViewById(R.id.central_view_manager), "Zara") != null);
	}

	@Test
	public void everyHeroHasItsImagesAndTwoLinksToShopCategories() throws Exception {
		start();
		UIManager ui = activity.getUIManager();
		HeroViewPagerFragment pager = (HeroViewPagerFragment) central();
		// The hero name is passed as the assertion message, so a failure names the hero that broke
		// the rule.
		for (String hero : pager.pagerAdapter.heroResources) {
			HeroResourcesBrandsResponse[] links = ui.getHeroResourceBrands(hero);
			assertEquals(hero, 2, links.length);
			for (HeroResourcesBrandsResponse link : links) {
				// A category is accepted only if it resolves to a navigation target whose JSON
				// carries shop_search_args, that is, a target that starts a shop search.
				assertTrue(hero, ui.getNavigationManager().getTarget(link.category).json.has("shop_search_args"));
				assertTrue(hero, link.canNames.length > 0);
			}
			// File names are built as hero + "." + size + ".jpg", so a hero "h" with size
			// "land.800" opens "h.land.800.jpg". Each stream is opened only to prove that it
			// exists and is closed at once.
			for (String size : "240 480 600 1080 1500 land.400 land.800 land.1024 land.1536 land.1920".split(" ")) {
				ui.openHeroResource(hero + "." + size + ".jpg").close();
			}
		}
		// A hero resource with no brand entry yields null rather than an empty array.
		assertNull(ui.getHeroResourceBrands("assets://heros/006"));
	}

	/** Taps Next until the hero with that index is the current page, and returns that page. */
	private HeroFragment showHero(HeroViewPagerFragment pager, int index) {
		// The adapter's currentHero maps a pager position to a hero index, so the loop compares
		// hero indexes. It only moves right and never stops unless the index is one the pager
		// reaches.
		while (pager.pagerAdapter.currentHero(pager.viewPager.getCurrentItem()) != index) {
			tap(pager.getView().findViewById(R.id.looks_screen_right_arrow));
		}
		return current(pager);
	}

	private HeroFragment current(HeroViewPagerFragment pager) {
		// The page's fragment is added after the page change, so the test waits for it. The tag is
		// the one FragmentPagerAdapter gives each page: "android:switcher:", then the pager's view
		// id, then the position.
		waitUntil(() -> pager.getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.ui_home_hero_pager + ":" + pager.viewPager.getCurrentItem()) != null);
		return (HeroFragment) pager.getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.ui_home_hero_pager + ":" + pager.viewPager.getCurrentItem());
	}
}
