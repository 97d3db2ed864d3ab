/*
 * Shows the brand filter page as a searchable list of checkboxes, one per brand value. On view
 * creation it wires the list, the search box and a row factory into a
 * FilterableBrandsListDelegate, which keeps the rows. Each row is filled by CheckboxUtils and gets
 * a listener that passes the brand choice to the filter store, refreshes the info label and
 * updates the brand value's own flag. When the search facets change, the page takes the "brand"
 * facet, syncs its selection with the filter store and hands the values to the delegate.
 */
package com.valrato.android.shopapp.ui.shop.filters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.valrato.android.R;
import com.valrato.android.shopapp.model.FilterCheckListener;
import com.valrato.android.shopapp.model.FilterType;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment;
import com.valrato.android.shopapp.ui.widgets.SandwhichedListView;
import com.valrato.android.shopapp.ui.widgets.TwiceCheckbox;
import com.valrato.android.shopapp.ui.widgets.TwiceSearchView;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;
import com.valrato.autogen.shopsearch.FacetResults;
import com.valrato.autogen.shopsearch.Values;

import java.util.List;
import java.util.Objects;

public class BrandsPage extends AbstractFilterPage {

    /**
     * Holds the delegate across view rebuilds: each onCreateView passes the previous instance
     * (null the first time) into the new one before replacing it.
     */
    FilterableBrandsListDelegate filterDelegate;

    @Override
    public int getLayoutId() {
        return R.layout.ui_navbar_filters_brands_page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        SandwhichedListView brandsListView = (SandwhichedListView) view.findViewById(R.id.ui_widget_filterable_values_list_view);
        // The scroll view belongs to the contents fragment, so that fragment's view must already
        // exist here or getView() yields null and this line throws.
        ScrollView scrollView = (ScrollView) getContentsFragment().getView().findViewById(R.id.ui_dialog_contents_frame_scrollview);
        brandsListView.setCrustyAncestor(scrollView);

        TwiceSearchView search =
                (TwiceSearchView) view.findViewById(R.id.ui_widget_filterable_values_search_box);
        
        brandsListView.setEmptyView(
                view.findViewById(R.id.ui_widget_filterable_values_list_view_default_view));
        
        search.getEditText().setBackgroundColor(
                getTwiceActivity().getResources().getColor(R.color.ui_navbar_filters_brands_list_search_view_bg));

        //create row views
        FilterableBrandsListDelegate.BrandsViewFactory factory = new FilterableBrandsListDelegate.BrandsViewFactory() {
            @Override public View generateViewForBrand(final Values brand, View recycledV) {
                // The list hands back a row built earlier, or null when none can be reused; a new
                // checkbox is made only in the null case.
                TwiceCheckbox checkboxForRow = (TwiceCheckbox) recycledV;
                if (checkboxForRow == null) {
                    checkboxForRow = new TwiceCheckbox(getTwiceActivity());
                }

                // This setup clears the recycled row's old handler before it sets the checked
                // state, which is why the new handler is attached only after the call.
                CheckboxUtils.standardSetupCheckboxFor(
                        checkboxForRow,
                        brand,
                        getTwiceActivity());
                checkboxForRow.setMinimumHeight(getTwiceActivity().getResources().getDimensionPixelSize(R.dimen.ui_navbar_filters_brands_list_checkbox_height));

                // requireNonNull throws at row creation if the search manager has no filter store,
                // instead of later when a box is tapped.
                checkboxForRow.setCheckedBoxChangeHandler(new FilterCheckListener(
                        Objects.requireNonNull(getTwiceActivity().getBackendManager().getSearchManager().getFilterStore()), FilterType.BRAND, brand.getCanName()) {
                    @Override public void onChanged(boolean newCheckedState) {
                        // The base listener runs first, so the label refresh below reads the store
                        // after this change.
                        super.onChanged(newCheckedState);

                        BrandsPage.this.updateBrandsInfoLabel();
                        // Keeping the value's flag in step matters because a recycled row is
                        // refilled from getIsSelected; without it, scrolling back would show the
                        // old state.
                        brand.setIsSelected(newCheckedState);
                        hideSoftKeyboard();
                    }
                });

                return checkboxForRow;
            }

        };

        this.filterDelegate = new FilterableBrandsListDelegate(
                this,
                brandsListView,
                search,
                factory,
                this.filterDelegate);

        return view;
    }

    @Override public void onResume() {
        super.onResume();

        getContentsFragment().getBackButton().setButtonState(
                BackButtonFragment.BackButtonState.BACKTEXT);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

        if (this.filterDelegate != null) {
            this.filterDelegate.onOwnerDestroyingView();
        }
    }

    @Override protected void setCheckboxSectionBackground(View view) {
        throw new UnsupportedOperationException();
    }

    /**
     * The label refresh runs even when facets is null; only the list update below needs facet
     * data.
     */
    @Override protected synchronized void updateViewOnStoreSearchChanged(List<FacetResults> facets) {
        if (this.rootView == null) {
            return;
        }
        updateBrandsInfoLabel();

        if (facets == null) return;

        this.rootView.findViewById(R.id.ui_widget_filterable_values_loading).setVisibility(View.GONE);
        this.rootView.findViewById(R.id.ui_widget_filterable_values_no_values).setVisibility(View.VISIBLE);

        // Stays null when no facet is named "brand"; the store sync is then skipped, but null is
        // still passed to the delegate.
        List<Values> brands = null;
        for (FacetResults f : facets) {
            if (f.getName().equals("brand")) {
                brands = f.getValues();
                break;
            }
        }

        if (getTwiceActivity() != null && brands != null) {
            getTwiceActivity().getBackendManager().getSearchManager().getFilterStore().syncSelection(brands, FilterType.BRAND);
        }
        this.filterDelegate.setBrandsData(brands);
    }

    /**
     * Passes false, where the sorts page passes true for its own copy of this label.
     */
    final void updateBrandsInfoLabel() {
        if (this.rootView == null) return;

        TwiceTextView label =
                (TwiceTextView) this.rootView.findViewById(R.id.ui_navbar_filters_brands_info_label);
        label.setText(this.getBrandsShowingDisplay(false));
    }
}
