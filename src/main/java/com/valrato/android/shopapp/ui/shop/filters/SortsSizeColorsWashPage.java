/*
 * Shows the main filter page: a sort spinner, a brand summary that opens BrandsPage, and checkbox
 * sections for sizes, shoe sizes, colors and wash. On each facet update it shows or hides the
 * sections from the current navigation target's "filters_prefs" JSON, refreshes the sort spinner
 * and the brand label, then passes each matching facet to updateCheckboxSection. The spinner
 * writes its position straight into the filter store as the sort type, and a retry loop styles the
 * selected spinner text once that view exists.
 */
package com.valrato.android.shopapp.ui.shop.filters;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.model.FilterType;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.actionbar.ActionBarTarget;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;
import com.valrato.autogen.shopsearch.FacetResults;

import java.util.List;

public class SortsSizeColorsWashPage extends AbstractFilterPage {
    @Override public int getLayoutId() {
        return R.layout.ui_navbar_filters_sorts_size_colors_wash_page;
    }

    @Override public void onStart() {
        super.onStart();

        // BrandsPage sets BACKTEXT on resume; this page sets the close button when it starts.
        getContentsFragment().getBackButton().setButtonState(
                BackButtonFragment.BackButtonState.XBUTTON);
    }

    @Override protected synchronized void updateViewOnStoreSearchChanged(List<FacetResults> facets) {
        if (this.rootView == null || this.backingStoreSearch == null) {
            return;
        }
        ActionBarTarget target = getTwiceActivity().getUIManager().getNavigationManager().getCurrentTarget();
        // Missing keys fall back to the defaults given: colors and sizes shown, wash and shoe
        // sizes hidden. For example "filters_prefs": {"show_wash": true} shows colors, wash and
        // sizes but not shoe sizes.
        final boolean showColors = target.json.path("filters_prefs").path("show_colors").asBoolean(true);
        final boolean showWash = target.json.path("filters_prefs").path("show_wash").asBoolean(false);
        final boolean showSizes = target.json.path("filters_prefs").path("show_sizes").asBoolean(true);
        final boolean showShoeSizes = target.json.path("filters_prefs").path("show_shoe_sizes").asBoolean(false);

        this.rootView.findViewById(R.id.ui_navbar_filters_colors_section).setVisibility(showColors ? View.VISIBLE : View.GONE);
        this.rootView.findViewById(R.id.ui_navbar_filters_wash_section).setVisibility(showWash ? View.VISIBLE : View.GONE);
        this.rootView.findViewById(R.id.ui_navbar_filters_size_section).setVisibility(showSizes ? View.VISIBLE : View.GONE);
        this.rootView.findViewById(R.id.ui_navbar_filters_shoe_size_section).setVisibility(showShoeSizes ? View.VISIBLE : View.GONE);

        // Sort state, the label and the tap handler are refreshed before the facets null check, so
        // they update even without facet data.
        updateSortsUi();

        TwiceTextView label =
                (TwiceTextView) this.rootView.findViewById(R.id.ui_navbar_filters_brands_info_label);
        label.setText(this.getBrandsShowingDisplay(true));

        //taps are handled by the button's parent, not the button itself
        View brandClickingContainer =
                this.rootView.findViewById(R.id.ui_navbar_filters_brands_info_button);
        brandClickingContainer.setClickable(false);
        StandardTapHandler.handle((View)brandClickingContainer.getParent(), new Runnable() {
            @Override public void run() {
                // Tapping the brand summary switches the dialog contents to the brand checkbox
                // list.
                getContentsFragment().changePageTo(BrandsPage.class);
            }
        });

        if (facets == null) {
            return;
        }

        // Facets with any other name are skipped; each matching facet is passed on, so a repeated
        // name fills its section again.
        for (FacetResults f : facets) {
            if (f.getName().equals("size")) {

                // The one size facet feeds two containers, each call with its own pattern,
                // ".*pet.*" for the petite list and ".*reg.*" for the regular list.
                updateCheckboxSection(f,
                        (LinearLayout) this.rootView.findViewById(R.id.ui_navbar_filters_petite_sizes_container),
                        FilterType.DEPRECATED_SIZE, ".*pet.*");

                updateCheckboxSection(f,
                        (LinearLayout) this.rootView.findViewById(R.id.ui_navbar_filters_regular_sizes_container),
                        FilterType.DEPRECATED_SIZE, ".*reg.*");
            }
            else if (f.getName().equals("shoe-size")){
                updateCheckboxSection(f,
                        (LinearLayout) this.rootView.findViewById(R.id.ui_navbar_filters_shoe_sizes_container),
                        FilterType.SHOE_SIZE);
            }

            else if (f.getName().equals("color")) {
                updateCheckboxSection(f,
                        (LinearLayout) this.rootView.findViewById(R.id.ui_navbar_filters_colors_container),
                        FilterType.COLOR);
            }
            else if (f.getName().equals("wash")) {
                updateCheckboxSection(f,
                        (LinearLayout) this.rootView.findViewById(R.id.ui_navbar_filters_wash_container),
                        FilterType.WASH);
            }
        }
    }

    private void updateSortsUi() {
        Spinner sortSpinner = (Spinner) this.rootView.findViewById(R.id.ui_navbar_filters_sort);
        sortSpinner.setSelection(
                getTwiceActivity().getBackendManager().getSearchManager().getFilterStore().getSortType());
        setSpinnerSelectedItemTextColor();

        // The listener is set again on every facet update, replacing the earlier one.
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> adapterView,
                    View view,
                    int position,
                    long id) {

                AppLog.info("TODO; record user changed sort to: " + position);

                getTwiceActivity().getBackendManager().getSearchManager()
                        .getFilterStore().setSortType(position);
                // The newly selected row view gets the standard colour and font again after each
                // change.
                setSpinnerSelectedItemTextColor();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Styles the spinner's selected text; when the spinner or its selected view is not yet there,
     * it re-posts itself every 100 ms until both exist or the root view is gone.
     */
    final void setSpinnerSelectedItemTextColor() {
        if (this.rootView == null) return;

        //retries until the spinner and its selected view exist
        final Runnable retry = new Runnable() {
            @Override public void run() {
                setSpinnerSelectedItemTextColor();
            }
        };

        Spinner sortSpinner = (Spinner) this.rootView.findViewById(R.id.ui_navbar_filters_sort);
        if(sortSpinner == null) {UIRun.postDelayed(retry, 100); return;}
        // Assumes the spinner's item view is a TextView; another view type would fail this cast.
        TextView selectedView = (TextView) sortSpinner.getSelectedView();
        if(selectedView == null) {UIRun.postDelayed(retry, 100); return;}
        selectedView.setTextColor(
                getTwiceActivity().getResources().getColor(R.color.twice_whitebg_standard_text_color));
        selectedView.setTypeface(getTwiceActivity().getUIManager().getTwiceFont());
    }

    @Override protected void setCheckboxSectionBackground(View view) {
        view.setBackgroundDrawable(
                new ColorDrawable(
                        getTwiceActivity().getResources().getColor(R.color.twice_light_gray_border)));
    }
}
