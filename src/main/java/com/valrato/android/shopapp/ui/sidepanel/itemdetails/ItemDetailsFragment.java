/*
 * Shows one ShopItem in the side panel: price, brand logo, a one-line quick summary, a
 * measurements table and a fabric table. onCreateView reads the item from the arguments and
 * attaches a ThumbnailZoomFragment child that gets the same item. onStart first fills the summary
 * fields, then fills the full fields either at once or after the item has finished loading in the
 * background. The brand logo loads on a backend thread and is posted to the view. The
 * viewReadyForUpdates flag and the logoThumbKey field, both guarded by the fragment's monitor,
 * keep late callbacks off a destroyed view and make sure the held logo is checked back in.
 */
package com.valrato.android.shopapp.ui.sidepanel.itemdetails;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valrato.android.R;
import com.valrato.android.common.ui.sidepanel.InterceptingFrameLayout;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.image.PhotoPrefs;
import com.valrato.android.shopapp.image.PhotoSizeType;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;
import com.valrato.autogen.shopsearch.Measurements;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ItemDetailsFragment extends TwiceFragment {

	public static final String FRAGMENT_TAG = "FRAG_SIDEPANEL_ITEMDET";

	/**
	 * Records whether the last summary render had no item, so the full render knows it must redo
	 * the summary first.
	 */
	private boolean shownItemWasNull;
	
	public static final String BUNDLE_ENTRY_ITEM_TO_SHOW = "bundle_key_item_to_show";

	ShopItem shownItem;

	public ShopItem getShownItem() {
		return shownItem;
	}

	@Override
	public int getLayoutId() {
		return R.layout.ui_sidepanel_item_details_fragment;
	}

	/**
	 * Set true in onCreateView and false in onDestroyView; background callbacks check it before
	 * touching views.
	 */
	boolean viewReadyForUpdates = false;

	/**
	 * Fills a measurements-list LinearLayout with topdown rows in pairs,
	 * or with emptyText if there are no pairs.
	 */
	private void fillLayoutWithStringStringRows(ArrayList<String> pairs, LinearLayout layout, LayoutInflater inflater, String emptyText) {
		// Rows are rebuilt from scratch on each call, so calling it again replaces the table
		// instead of appending to it.
		layout.removeAllViews();

		if (pairs.size() == 0) {
			TwiceTextView text = new TwiceTextView(getActivity());
			text.setText(emptyText);
			text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(text);
			return;
		}

		// One set of layout params is shared by every separator: full width, standard rule height,
		// and the table margin above and below.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				Math.round(getActivity().getResources().getDimension(R.dimen.twice_standard_hr_height)));
		layoutParams.setMargins(0, getTwiceActivity().getResources().getDimensionPixelOffset(R.dimen.ui_sidepanel_item_details_measurements_fabric_table_margin), 
				0, getTwiceActivity().getResources().getDimensionPixelOffset(R.dimen.ui_sidepanel_item_details_measurements_fabric_table_margin));

		View view0 = new View(getActivity());
		view0.setLayoutParams(layoutParams);
		view0.setBackgroundColor(getActivity().getResources().getColor(R.color.twice_gray_border));
		layout.addView(view0);

		// pairs holds left/right values at even/odd indexes, so its size must be even or
		// pairs.get(i + 1) throws; for example ["Waist","32 in.","Inseam","30 in."] gives two rows
		// with one light separator between them.
		for (int i = 0; i < pairs.size(); i += 2) {
			String a = pairs.get(i);
			String b = pairs.get(i + 1);

			if (i > 0) {
				View view = new View(getActivity());
				view.setLayoutParams(layoutParams);
				view.setBackgroundColor(getActivity().getResources().getColor(R.color.twice_light_gray_border));
				layout.addView(view);
			}

			View thisRow = inflater.inflate(R.layout.ui_sidepanel_item_details_fragment_table_row, null);
			((TwiceTextView) thisRow.findViewById(R.id.ui_sidepanel_item_details_table_row_left)).setText(a);
			((TwiceTextView) thisRow.findViewById(R.id.ui_sidepanel_item_details_table_row_right)).setText(b);
			layout.addView(thisRow);
		}

		View view1 = new View(getActivity());
		view1.setLayoutParams(layoutParams);
		view1.setBackgroundColor(getActivity().getResources().getColor(R.color.twice_gray_border));
		layout.addView(view1);
	}

	/**
	 * Key of the logo thumbnail this fragment holds checked out, or null; it is released on the
	 * next logo load or in onDestroyView.
	 */
	String logoThumbKey = null;

	@Override
	public synchronized View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		viewReadyForUpdates = true;

		Bundle childArgs = new Bundle();
		// The item is re-read from the arguments on every view creation, so a recreated view shows
		// the same item.
		shownItem = null;
		if (getArguments() != null && getArguments().containsKey(BUNDLE_ENTRY_ITEM_TO_SHOW)) {
			shownItem = (ShopItem) getArguments().getSerializable(BUNDLE_ENTRY_ITEM_TO_SHOW);
			childArgs.putSerializable(BUNDLE_ENTRY_ITEM_TO_SHOW, shownItem);
		}

		// The child is looked up by tag first, so a child kept by the child fragment manager is
		// reused rather than added a second time.
		ThumbnailZoomFragment thumbnailZoomFrag = (ThumbnailZoomFragment) getChildFragmentManager().findFragmentByTag(ThumbnailZoomFragment.FRAGMENT_TAG);
		if (thumbnailZoomFrag == null) {
			thumbnailZoomFrag = new ThumbnailZoomFragment();
			thumbnailZoomFrag.setArguments(childArgs);
			getChildFragmentManager().beginTransaction().add(R.id.ui_sidepanel_item_details_thumb_zoom_pager_container, thumbnailZoomFrag,
					ThumbnailZoomFragment.FRAGMENT_TAG).commitAllowingStateLoss();
		}


		return v;
	}


	@Override
	public void onStart() {
		super.onStart();
		final View v = getView();
		// The summary is filled first so the view has price and title before any background load
		// ends.
		updateViewForSummaryModeShownItem(v);

		if (shownItem != null) {
			// Only the summary-only case waits on loadThen, whose callback arrives off the UI
			// thread; it hops to the UI thread and skips the update if the view was destroyed
			// meanwhile.
			getTwiceActivity().getBackendManager().getCheckoutTracker().onItemViewed(shownItem);
			if (shownItem.isSummaryOnly()) {
				shownItem.loadThen(getTwiceActivity().getBackendManager(), new Runnable() {
					@Override
					public void run() {
						UIRun.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								View vv = getView();
								if (viewReadyForUpdates && vv != null) {
									updateViewForFullModeShownItem(vv);
								}
							}
						});						
					}
				});
			} else {
				if (v != null) {
					updateViewForFullModeShownItem(v);
				}
			}
		}
	}

	protected void updateViewForSummaryModeShownItem(final View v) {
		// Also called again from updateViewForFullModeShownItem when this was true, so it must be
		// safe to run twice on the same view.
		shownItemWasNull = (shownItem == null);

		final View infoPanel = v.findViewById(R.id.ui_sidepanel_item_details_info_panel);

		if (shownItem != null) {
			AppLog.assertTrue(shownItem.getBrand() != null && (shownItem.getBrand().getFullLogoURL() != null || shownItem.getBrand().getLogoURL() != null));

			final ImageView logoView = (ImageView) v.findViewById(R.id.ui_sidepanel_item_details_logo);
			AppLog.assertTrue(logoView != null);


			final BackendManager backendManager = getTwiceActivity().getBackendManager();
			backendManager.execute(new Runnable() {
				public void run() {
					Bitmap bm = null;
					int i = 0;

					// Anonymous PhotoPrefs: the URL and the cache key both depend on whether the
					// brand has a full logo URL. A brand with canName "brandx" and a full URL gets
					// the key "logo_cloud_brandx"; without one it gets "logo_static_brandx" and
					// the resolved static logo URL.
					PhotoPrefs photoPrefs = new PhotoPrefs(null, null) {
						String fullLogoUrl = shownItem.getBrand().getFullLogoURL();
						String logoUrl = shownItem.getBrand().getLogoURL();
						String canName = shownItem.getBrand().getCanName();
						{
							AppLog.assertTrue(fullLogoUrl != null || logoUrl != null);
							AppLog.assertTrue(canName != null);
						}

						@Override
						public URL getPhotoUrl() throws MalformedURLException {
							if (fullLogoUrl != null) {
								return new URL(fullLogoUrl);
							} else {
								AppLog.error("null fullLogoUrl");
								return new URL(backendManager.getBackendClient().resolveUrl(logoUrl));								
							}
						};

						/** getPhotoKey implementation used for this class. */
						@Override
						public String getPhotoKeyFor(PhotoSizeType sizeType) {
							String keyString = "logo_";
							if (fullLogoUrl == null) {
								keyString += "static_";
							} else {
								keyString += "cloud_";
							}
							keyString += canName;
							return keyString;
						};
					};
					photoPrefs.prepare(backendManager);
					// Up to 10 attempts; an exception is logged and the next attempt runs, so bm
					// stays null only if all ten fail.
					while (bm == null && i < 10) {
						try {
							bm = backendManager.getPhotoLoader().getPhotoCache().getPhoto(photoPrefs);
						} catch (Exception e) {
							AppLog.dumpThrowable(e);
						}
						++i;
					}
					if (bm != null) {
						Activity activity = getActivity();
						// With no activity the fragment is detached, so the checked-out thumbnail
						// is returned at once instead of being shown.
						if (activity == null) {
							backendManager.getPhotoLoader().checkInThumb(photoPrefs.getPhotoKey());
						} else {
							// Locks on the fragment, as onCreateView and onDestroyView do, so the
							// flag and logoThumbKey cannot change between the check and the
							// update.
							synchronized (ItemDetailsFragment.this) {
								// One logo is held per view: a start that loads it again releases
								// the one held from the earlier start; onDestroyView clears the key.
								if (logoThumbKey != null) backendManager.getPhotoLoader().checkInThumb(logoThumbKey);
								TransitionDrawable drawable = new TransitionDrawable(
										new Drawable[] {
												new ColorDrawable(Color.TRANSPARENT), 
												new BitmapDrawable(activity.getResources(), bm) });
								drawable.setCrossFadeEnabled(true);

								if (viewReadyForUpdates) {
									final Bitmap bm0 = bm;
									UIRun.postToView(infoPanel, new Runnable() {
										@Override
										public void run() {
											ViewGroup.LayoutParams params = logoView.getLayoutParams();
											// The logo is scaled to the info panel's inner width:
											// with a 600 px panel and a 20 px margin, magFactor =
											// (600 - 40) / 560 = 1.0, so a 280x100 bitmap keeps a
											// 280x100 layout size.
											float magFactor = (infoPanel.getWidth() - 2 * getTwiceActivity().getResources().getDimensionPixelOffset(R.dimen.ui_sidepanel_item_details_logo_margin))
													/
													560.0F;

											params.width = Math.round(magFactor * bm0.getWidth());
											params.height = Math.round(magFactor * bm0.getHeight());
											logoView.setLayoutParams(params);
											// The drawable fades from transparent to the logo, and
											// the loading indicator is hidden only once the logo
											// is in place.
											logoView.setImageDrawable(drawable);
											drawable.startTransition(activity.getResources().getInteger(R.integer.ui_shop_search_result_image_fade_millis));
											v.findViewById(R.id.ui_sidepanel_item_details_logo_loading).setVisibility(View.GONE);
											logoView.setVisibility(View.VISIBLE);
										}
									});

									logoThumbKey = photoPrefs.getPhotoKey();
								} else {
									// The view went away while the logo loaded, so the photo is
									// checked back into the cache instead of being kept.
									backendManager.getPhotoLoader().getPhotoCache().checkIn(photoPrefs.getPhotoKey());
								}
							}
						}							
					}
				}
			});
		}

		if (shownItem != null && !shownItem.isClothing()) {
			v.findViewById(R.id.ui_sidepanel_item_details_mannequin_warning).setVisibility(View.GONE);
		}

		TwiceTextView oopsText = (TwiceTextView) v.findViewById(R.id.ui_sidepanel_item_details_buncha_text);
		this.getTwiceActivity().getUIManager().loadAssetHtmlInto(oopsText, "ui_sidepanel_item_details_buncha_text_contents.html", true);			 			

		if (shownItem != null) {
			((TwiceTextView) v.findViewById(R.id.ui_sidepanel_item_details_list_price)).setText(this.shownItem.getPriceText());
			{
				TwiceTextView msrpText = ((TwiceTextView) v.findViewById(R.id.ui_sidepanel_item_details_msrp));
				msrpText.setText(this.shownItem.getEstimatedMsrpText());
				// Adds the strike-through flag to the existing paint flags so the estimated MSRP
				// shows as a crossed-out price.
				msrpText.setPaintFlags(msrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			((TwiceTextView) v.findViewById(R.id.ui_sidepanel_item_details_discount)).setText(this.shownItem.getDiscountPercent() + "% off");
		}		


		View textSwitchers[] = new View[] {
				v.findViewById(R.id.ui_sidepanel_item_details_quick_summary),
		};

		// The factory is installed after removeAllViews so the switcher builds fresh centered text
		// views; updateViewForFullModeShownItem measures text with the first of them.
		for (int i = 0; i < textSwitchers.length; ++i) {
			TextSwitcher currTextSwitcher = (TextSwitcher) textSwitchers[i];
			currTextSwitcher.removeAllViews();
			currTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
				@Override
				public View makeView() {
					TwiceTextView tv = new TwiceTextView(getActivity());
					tv.setLayoutParams(new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
					tv.setGravity(Gravity.CENTER);
					tv.setTextColor(getActivity().getResources().getColor(R.color.twice_whitebg_standard_text_color));
					return tv;
				}				
			});
		}

		if (shownItem != null) {
			setTitle(shownItem.getBrand().getDispName());
		}

		TextSwitcher quickSummary = (TextSwitcher) v.findViewById(R.id.ui_sidepanel_item_details_quick_summary);
		quickSummary.setText("Loading Item Details..."); // This is overwritten later.

		{
			View buyButton = v.findViewById(R.id.ui_sidepanel_item_details_buy);
			// Called even when shownItem is null, so AddButtonController receives the null item as
			// it stands.
			AddButtonController.manage((InterceptingFrameLayout) buyButton, shownItem, getTwiceActivity().getBackendManager().getCartModel());
		}
	}

	protected void setTitle(String newTitle) {
		getTwiceActivity().getUIManager().getNavigationManager().overridePageTitleTo("item_details", newTitle);
	}

	protected void updateViewForFullModeShownItem(View v) {
		if (shownItem != null) {
			// If the summary was drawn with no item, it is redrawn now that one exists, before the
			// full fields are added.
			if (shownItemWasNull) {
				updateViewForSummaryModeShownItem(v);
			}

			AppLog.assertTrue(!shownItem.isSummaryOnly());
			setTitle(shownItem.getName());

			ArrayList<String> fabricSummaries = new ArrayList<String>();

			if (shownItem.hasMeaningfulSizeData()) {
				fabricSummaries.add(shownItem.getSize().getDispName());
			} else {				
				// Falls back to the generic name with its first letter capitalized, for example
				// "jacket" becomes "Jacket"; this assumes the name is not empty.
				fabricSummaries.add(Character.toUpperCase(shownItem.getGenericName().charAt(0)) + shownItem.getGenericName().substring(1));
			}
			{
				if (!shownItem.getFabric().getIsMissing()) {
					fabricSummaries.add(shownItem.getFabric().getHeader());
				}
				// Only the first sentence of the care text is kept: "Machine wash cold. Tumble dry
				// low." gives "Machine wash cold".
				if (shownItem.getWashing() != null && !"This item is missing care instructions.".equals(shownItem.getWashing())) {
					int firstDotIndex = shownItem.getWashing().indexOf(".");
					if (firstDotIndex == -1) {
						fabricSummaries.add(shownItem.getWashing());
					} else {
						fabricSummaries.add(shownItem.getWashing().substring(0, firstDotIndex));
					}
				}

				TextSwitcher quickSummary = (TextSwitcher) v.findViewById(R.id.ui_sidepanel_item_details_quick_summary);
				String fabricSummary = TextUtils.join(" \u2022 ", fabricSummaries); // \u2022 is the Unicode bullet
				TextView currTextView = (TextView) quickSummary.getChildAt(0);
				// If the bullet-joined line is wider than the right panel, the same parts are
				// stacked one per line instead.
				if (currTextView.getPaint().measureText(fabricSummary) > getTwiceActivity().findViewById(R.id.right_panel).getWidth()) {
					fabricSummary = TextUtils.join("\n", fabricSummaries);
				}
				quickSummary.setText(fabricSummary);
			}

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			{
				LinearLayout layout = (LinearLayout) v.findViewById(R.id.ui_sidepanel_item_details_measurements_list);
				ArrayList<String> pairs = new ArrayList<>();
				StringBuilder sb = new StringBuilder();

				// Each measurement adds a dimension and a value; " in." is appended only when the
				// value parses as a number, so "32.5" becomes "32.5 in." while "N/A" stays as is.
				for (Measurements x : shownItem.getMeasurements()) {
					pairs.add(x.getDimension());
					sb.setLength(0); // clear
					String inches = x.getInches();
					sb.append(inches);
					try {
						Double.parseDouble(inches);
						sb.append(" in.");
					} catch (NumberFormatException e) {
					}
					pairs.add(sb.toString());
				}

				fillLayoutWithStringStringRows(pairs, layout, inflater, "No Measurements available for this item...");
			}

			{
				LinearLayout layout = (LinearLayout) v.findViewById(R.id.ui_sidepanel_item_details_fabrics_list);
				ArrayList<String> pairs = new ArrayList<>();

				if (!shownItem.getFabric().getIsMissing() && shownItem.getFabric().getFullText().trim().length() != 0) {
					// Splits on periods, and a "Label:" prefix makes a header row with an empty
					// right side whose parts are indented. For "Shell: 60% cotton, 40% polyester"
					// this gives "Shell"/"", "    Cotton"/"60%" and "    Polyester"/" 40%"; the
					// untrimmed left keeps the leading space.
					for (String x : shownItem.getFabric().getFullText().split("\\.")) {
						int firstColonIndex;

						if (x.trim().length() == 0)
							continue;

						String prefix = "";
						if ((firstColonIndex = x.indexOf(":")) != -1) {
							pairs.add(x.substring(0, firstColonIndex).trim());
							pairs.add(""); // blank right side
							x = x.substring(firstColonIndex + 1).trim();
							prefix = "    ";
						}

						for (String y : x.split(",")) {
							int firstPercentIndex = y.indexOf("%");
							// Without a "%", firstPercentIndex is -1, so left is empty and the
							// whole part becomes the right text.
							String left = y.substring(0, firstPercentIndex + 1);
							String right = y.substring(firstPercentIndex + 1).trim();

							if (right.length() == 0)
								continue;

							if (Character.isLowerCase(right.charAt(0))) {
								right = Character.toUpperCase(right.charAt(0)) + right.substring(1);
							}

							pairs.add(prefix + right);
							pairs.add(left);
						}

					}
				} else {
					AppLog.info("No Fabric For ID " + shownItem.getId());
				}


				fillLayoutWithStringStringRows(pairs, layout, inflater, "Fabric Details are unavailable for this item...");
			}
		}			
	}

	@Override
	public synchronized void onDestroyView() {
		super.onDestroyView();
		// Clearing the flag makes pending logo and load callbacks skip their view updates.
		viewReadyForUpdates = false;

		if (logoThumbKey != null) {
			getTwiceActivity().getBackendManager().getPhotoLoader().checkInThumb(logoThumbKey);
		}

		logoThumbKey = null;
	} 

}
