/*
 * Single-choice picker page. It reads an Arguments object from the page arguments, shows its
 * prompt, and lists its values in a filterable list, with a checkmark on the value marked
 * selected. Tapping a row moves the checkmark and broadcasts SELL_MODAL_CHOOSER_RESULT with the
 * request id and the value's getCanName(), then dismisses. The two fields, dismissing and
 * currentlyChecked, are shared by every row's tap handler. onDestroyView notifies the list
 * delegate.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.valrato.android.R;
import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.ui.EventBus;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.shop.filters.FilterableBrandsListDelegate;
import com.valrato.android.shopapp.ui.widgets.SandwhichedListView;
import com.valrato.android.shopapp.ui.widgets.TwiceIconedLabel;
import com.valrato.android.shopapp.ui.widgets.TwiceSearchView;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;
import com.valrato.autogen.shopsearch.Values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TwiceChooserScreen extends PageFragment {
	
	public static final String BUNDLE_KEY_ARGUMENTS = "bundle_arguments";
		
	/**
	 * Serializable so it can be stored in the page's Bundle under BUNDLE_KEY_ARGUMENTS.
	 */
	public static class Arguments implements Serializable {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Returned unchanged in the result event along with the chosen value.
		 */
		public int requestId = 0;
		public String prompt;
		public List<Values> values = new ArrayList<Values>();
	}
		
	FilterableBrandsListDelegate filterDelegate;
	/**
	 * Set after the first handled tap so that later taps during dismissal do nothing.
	 */
	boolean dismissing = false;
	/**
	 * The label now showing the checkmark. A tap on another row clears it.
	 */
	TwiceIconedLabel currentlyChecked = null;
		
	@Override
	public int getLayoutId() { return R.layout.ui_dialogs_chooser_screen; }
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		final Arguments arguments = (Arguments)getArguments().getSerializable(BUNDLE_KEY_ARGUMENTS);
		
		TwiceTextView promptView = (TwiceTextView)rootView.findViewById(R.id.ui_dialogs_chooser_screen_prompt);
		// A null, empty or whitespace-only prompt hides the prompt view.
		if(StringUtils.nullToEmpty(arguments.prompt).trim().length() == 0)
			promptView.setVisibility(View.GONE);
		else
			promptView.setText(arguments.prompt);
		
		final SandwhichedListView listView = (SandwhichedListView)rootView.findViewById(R.id.ui_widget_filterable_values_list_view);
		final TwiceSearchView searchBox = (TwiceSearchView)rootView.findViewById(R.id.ui_widget_filterable_values_search_box);
		
		listView.setEmptyView(rootView.findViewById(R.id.ui_widget_filterable_values_list_view_default_view));
		searchBox.getEditText().setBackgroundColor(getTwiceActivity().getResources().getColor(R.color.ui_navbar_filters_brands_list_search_view_bg));
		// Reads the contents fragment's view, so that view must already exist when this page
		// builds its view.
		listView.setCrustyAncestor((ScrollView)getContentsFragment().getView().findViewById(R.id.ui_dialog_contents_frame_scrollview));
		
		// When several values are flagged, the last one wins. For example, with A and C flagged
		// out of A, B, C, C gets the checkmark. With none flagged the result is null and no row is
		// checked.
		Values lastSelectedValue = null;
		for(Values v : arguments.values) {
			if(v.getIsSelected())
				lastSelectedValue = v;
		}
		final Values frozenLastSelected = lastSelectedValue;

		FilterableBrandsListDelegate.BrandsViewFactory viewFactory = new FilterableBrandsListDelegate.BrandsViewFactory() {
			
			@Override
			public View generateViewForBrand(final Values b, View oldView) {
				// A recycled view is reused as is, so both branches below reset the icon and the
				// text color from any earlier row.
				TwiceIconedLabel result = (TwiceIconedLabel)oldView;
				
				if(result == null)
					result = new TwiceIconedLabel(getTwiceActivity());

				final TwiceIconedLabel frozenLabel = result;
				// Compared by identity, so only the very object found in arguments.values counts
				// as selected.
				final boolean selected = (b == frozenLastSelected);

				if(selected) {
					currentlyChecked = result;
					result.showRightIcon(R.drawable.checkbox_checkmark_checked);
					result.setDefaultTextColorId(R.color.twice_whitebg_highlight_text_color);
				}
				else {
					result.hideRightIcon();
					result.setDefaultTextColorId(R.color.twice_whitebg_standard_text_color);
				}
				result.setBackgroundColor(getTwiceActivity().getResources().getColor(R.color.twice_whitebg_standard_bg));
				result.setText(b.getDispName());
				result.setMinimumHeight(getTwiceActivity().getResources().getDimensionPixelSize(R.dimen.ui_navbar_filters_brands_list_checkbox_height));

				StandardTapHandler.handle(result, new Runnable() {
					@Override
					public void run() {
						if(!dismissing) {
							// Tapping the row that was already selected skips re-marking but still
							// broadcasts and dismisses.
							if(!selected) {
								if(currentlyChecked != null) {
									currentlyChecked.setDefaultTextColorId(R.color.twice_whitebg_standard_text_color);
									currentlyChecked.hideRightIcon();
								}
								frozenLabel.showRightIcon(R.drawable.checkbox_checkmark_checked);
								frozenLabel.setDefaultTextColorId(R.color.twice_whitebg_highlight_text_color);
								currentlyChecked = frozenLabel;
							}
							getTwiceActivity().getUIManager().getEventBus().broadcastEvent(
									EventBus.EventType.SELL_MODAL_CHOOSER_RESULT, 
									arguments.requestId,
									b.getCanName());
							dismiss(true);
							dismissing = true;
						}
					}
				});
				
				return result;
			}
		};
		// Passes the current delegate field, which is null on first creation and the earlier
		// delegate when the view is recreated.
		filterDelegate = new FilterableBrandsListDelegate(this, listView, searchBox, viewFactory, filterDelegate);
		filterDelegate.setBrandsData(arguments.values);
		
		return rootView;				
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Skipped when no delegate was ever created.
		if(filterDelegate != null)
			filterDelegate.onOwnerDestroyingView();
	}
}
