/*
 * Opens an item's details panel by clicking its cell in the "tops" grid, then checks prices, the
 * full item fetched from the server, the photo pager, the full-screen zoom and the buy button.
 * openDetails records the clicked ShopItem and whether it was summary-only at click time in
 * fields, because the server's answer later fills that same object. touch builds raw MotionEvents
 * so a double tap can be timed exactly.
 */
package com.valrato.android.shopapp.ui.sidepanel.itemdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.ortiz.touch.TouchImageView;
import com.valrato.android.R;
import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.model.CartModel;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.base.FrameFragment;
import com.valrato.android.shopapp.ui.shop.StoreItemPhotoAngle;
import com.valrato.android.shopapp.ui.widgets.StoreItemImageView;

import org.junit.Test;

/** D1-D4: an item's details panel from a tapped grid cell, its photos, zoom and buy button. */
public class ItemDetailsTest extends AppTest {

	/**
	 * Set by openDetails; the tests read it after the server answer has arrived, on the same
	 * object that was clicked.
	 */
	private ShopItem item;
	/**
	 * A snapshot taken before the click, because item.isSummaryOnly() turns false once the full
	 * item arrives.
	 */
	private boolean summaryOnly;

	/** Opens the tops grid and taps the cell of the item; returns the details panel. */
	private View openDetails(String itemId) {
		start();
		GridView grid = grid("tops");
		// Only the first two cells are searched; if the id is not among them nothing is clicked
		// and the wait for the panel times out.
		waitUntil(() -> grid.getChildCount() == 2);
		for (int i = 0; i < 2; i++) {
			if (((ShopItem) grid.getAdapter().getItem(i)).getId().equals(itemId)) {
				item = (ShopItem) grid.getAdapter().getItem(i);
				summaryOnly = item.isSummaryOnly();
				// The position also serves as the row id passed with the click.
				grid.performItemClick(grid.getChildAt(i), i, i);
			}
		}
		waitUntil(() -> activity.findViewById(R.id.ui_sidepanel_item_details_info_panel) != null);
		return activity.findViewById(R.id.ui_sidepanel_item_details_info_panel);
	}

	private static void touch(View view, long downTime, long time, int action) {
		// Every event lands at (10, 10) with no meta state; a tap's DOWN and UP share one
		// downTime.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, 10, 10, 0));
	}

	@Test
	public void tappedCellShowsTheServersItemInFull() {
		View panel = openDetails("1000000001");
		assertTrue(summaryOnly);
		assertEquals("$24.00", text(panel, R.id.ui_sidepanel_item_details_list_price));
		assertEquals("$88.00", text(panel, R.id.ui_sidepanel_item_details_msrp));
		// 24 out of 88 leaves 72.7% off, so this expected text requires the percentage cut to a
		// whole number, not rounded to 73.
		assertEquals("72% off", text(panel, R.id.ui_sidepanel_item_details_discount));
		// The full item comes from the server (ItemRequest): name as title, measurements, fabric.
		ViewGroup measurements = (ViewGroup) panel.findViewById(R.id.ui_sidepanel_item_details_measurements_list);
		// Five rows appear only once the server's answer is in, so this wait also marks when the
		// title and fabrics can be checked.
		waitUntil(() -> measurements.getChildCount() == 5);
		assertFalse(item.isSummaryOnly());
		assertEquals("Silk Button-Up Blouse", activity.getSupportActionBar().getTitle().toString());
		assertEquals("Length", text(measurements.getChildAt(1), R.id.ui_sidepanel_item_details_table_row_left));
		assertEquals("24 in.", text(measurements.getChildAt(1), R.id.ui_sidepanel_item_details_table_row_right));
		ViewGroup fabrics = (ViewGroup) panel.findViewById(R.id.ui_sidepanel_item_details_fabrics_list);
		// The four leading spaces are part of the expected text, an indented fabric row.
		assertEquals("    Silk", text(fabrics.getChildAt(3), R.id.ui_sidepanel_item_details_table_row_left));
		assertEquals("100%", text(fabrics.getChildAt(3), R.id.ui_sidepanel_item_details_table_row_right));
	}

	@Test
	public void photoPagerStepsThroughTheItemsAngles() {
		View panel = openDetails("1000000001");
		ThumbnailViewPager pager = (ThumbnailViewPager) panel.findViewById(R.id.ui_sidepanel_item_thumb_zoom_pager);
		View left = panel.findViewById(R.id.ui_sidepanel_item_thumb_zoom_image_left_clicker);
		View right = panel.findViewById(R.id.ui_sidepanel_item_thumb_zoom_image_right_clicker);
		// Three pages give three angles; the left clicker is gone on the first page and the right
		// clicker on the last.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(View.GONE, left.getVisibility());
		tap(right);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, left.getVisibility());
		tap(right);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.GONE, right.getVisibility());
		assertEquals(StoreItemPhotoAngle.SIDE, ((StoreItemImageView) pager.getChildAt(2)).getDisplayedThumbnailType());
		// Each page shows its angle's photo from the server.
		waitUntil(() -> ((StoreItemImageView) pager.getChildAt(2)).getDrawable().getIntrinsicWidth() > 0);
	}

	@Test
	public void tappedPhotoOpensFullScreenZoomOnTheSameAngle() throws Exception {
		View panel = openDetails("1000000001");
		ThumbnailViewPager pager = (ThumbnailViewPager) panel.findViewById(R.id.ui_sidepanel_item_thumb_zoom_pager);
		tap(panel.findViewById(R.id.ui_sidepanel_item_thumb_zoom_image_right_clicker));
		// Clicking the photo on page 1 must request the full-screen dialog, which then opens on
		// that same page.
		pager.getChildAt(1).performClick();
		assertTrue(isRequested(DialogType.FULLSCREEN_THUMBNAIL));
		FrameFragment frame = openRequested(DialogType.FULLSCREEN_THUMBNAIL, ThumbnailZoomFragment.class);
		View page = frame.getDialog().getWindow().getDecorView();
		ThumbnailViewPager zoomPager = (ThumbnailViewPager) page.findViewById(R.id.ui_sidepanel_item_thumb_zoom_pager);
		assertEquals(1, zoomPager.getCurrentItem());
		assertEquals(View.GONE, page.findViewById(R.id.ui_sidepanel_item_thumb_zoom_image_mag).getVisibility());
		// the activity's height changes under it: the full-screen window stays at the top
		frame.onActivityHeightChanged(activity.getLastHeight() - 100, activity.getActionBarHeight());
		idle(300);
		assertEquals(0f, frame.getDialog().getWindow().getAttributes().verticalMargin, 0f);
		// A double tap zooms; turning the page resets the zoom, and the panel's pager follows.
		TouchImageView photo = (TouchImageView) zoomPager.getChildAt(1);
		// Down at t, up at t+50, down at t+100 and up at t+150 put the two taps 100 ms apart,
		// inside Android's default double-tap timeout of 300 ms.
		long time = SystemClock.uptimeMillis();
		touch(photo, time, time, MotionEvent.ACTION_DOWN);
		touch(photo, time, time + 50, MotionEvent.ACTION_UP);
		touch(photo, time + 100, time + 100, MotionEvent.ACTION_DOWN);
		touch(photo, time + 100, time + 150, MotionEvent.ACTION_UP);
		assertTrue(photo.isZoomed());
		tap(page.findViewById(R.id.ui_sidepanel_item_thumb_zoom_image_right_clicker));
		assertEquals(2, zoomPager.getCurrentItem());
		// The same photo view is checked after the page turns, so the zoom reset applies to it.
		assertFalse(photo.isZoomed());
		assertEquals(2, pager.getCurrentItem());
		tap(page.findViewById(R.id.dialog_back_button));
		waitUntil(() -> !dialogs().isShowing(DialogType.FULLSCREEN_THUMBNAIL));
	}

	@Test
	public void buyButtonHoldsTheItemInTheCart() {
		View panel = openDetails("1000000002");
		TextView buy = (TextView) panel.findViewById(R.id.ui_sidepanel_item_details_buy_button);
		TextView badge = (TextView) activity.findViewById(R.id.shopping_cart_count);
		// A badge of "0" beforehand shows the cart starts empty, so "1" afterwards comes from this
		// tap.
		waitUntil(() -> "Add to Cart".equals(buy.getText().toString()) && "0".equals(badge.getText().toString()));
		tap(buy);
		waitUntil(() -> "In Cart".equals(buy.getText().toString()) && "1".equals(badge.getText().toString()));
		// The buy area is dimmed to half alpha once the item is in the cart.
		assertEquals(0.5f, ViewHelper.getAlpha(panel.findViewById(R.id.ui_sidepanel_item_details_buy)), 0.01f);
		CartModel cart = cart();
		assertTrue(cart.isItemInCart("1000000002"));
		// The hold must last more than a minute from now.
		assertTrue(cart.getExpiration() > System.currentTimeMillis() + 60000);
	}
}
