/*
 * Shows the brands list with a search box, marking each brand with a green check if it is accepted
 * and a red X if not. onCreateView builds the row factory and the filter delegate. Each onStart
 * sends a brands request and turns the JSON reply into Values that go to the delegate. If a
 * request fails, it is sent again after the global retry delay. pendingReload holds the retry of
 * the newest load, so a retry from an older load or one that comes after onStop does nothing.
 */
package com.valrato.android.shopapp.ui.sell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.api.request.BrandsListRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.shop.filters.FilterableBrandsListDelegate;
import com.valrato.android.shopapp.ui.shop.filters.FilterableBrandsListDelegate.BrandsViewFactory;
import com.valrato.android.shopapp.ui.widgets.SandwhichedListView;
import com.valrato.android.shopapp.ui.widgets.TwiceIconedLabel;
import com.valrato.android.shopapp.ui.widgets.TwiceSearchView;
import com.valrato.autogen.shopsearch.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the filterable list view for displaying accepted brand names.
 */
public class AcceptedBrandsSubFragment extends TwiceFragment {
    /**
     * Assigned only in onCreateView, so it is null until the view has been created once.
     */
    FilterableBrandsListDelegate filterDelegate;
    /** The retry of the latest load; onStop clears it, and any other retry does nothing. */
    volatile Runnable pendingReload = null;

    @Override
    public int getLayoutId() {
        return R.layout.ui_sell_accepted_brands;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        final SandwhichedListView listView = (SandwhichedListView) view.findViewById(R.id.ui_widget_filterable_values_list_view);
        final TwiceSearchView searchView = (TwiceSearchView) view.findViewById(R.id.ui_widget_filterable_values_search_box);

        listView.setEmptyView(view.findViewById(R.id.ui_widget_filterable_values_list_view_default_view));

        searchView.getEditText().setBackgroundColor(
                getTwiceActivity().getResources().getColor(R.color.ui_navbar_filters_brands_list_search_view_bg));

        // Reuses the recycled row when one is given and sets every visual property each time, so a
        // reused row keeps nothing from the brand it showed before.
        FilterableBrandsListDelegate.BrandsViewFactory viewFactory = new BrandsViewFactory() {
            @Override
            public View generateViewForBrand(Values val, View recycleCandidate) {
                TwiceIconedLabel label = (TwiceIconedLabel) recycleCandidate;
                if (label == null) label = new TwiceIconedLabel(getTwiceActivity());

                label.showLeftIcon(val.getIsAvailable()
                                   ? R.drawable.checkmark_green
                                   :  R.drawable.x_red);

                label.setDefaultTextColorId(R.color.twice_whitebg_standard_text_color);
                label.setBackgroundColor(getTwiceActivity().getResources().getColor(R.color.twice_whitebg_standard_bg));
                label.setText(val.getDispName());
                label.setMinimumHeight(
                        getTwiceActivity().getResources().getDimensionPixelSize(
                                R.dimen.ui_navbar_filters_brands_list_checkbox_height));
                return label;
            }
        };
        // The previous delegate, if any, goes into the new one, so a recreated view gets the
        // earlier instance instead of starting from nothing.
        filterDelegate = new FilterableBrandsListDelegate(this, listView, searchView, viewFactory, filterDelegate);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start loads the list again; the new reload replaces pendingReload, so retries
        // still queued from an earlier start stop firing.
        doLoadAcceptedBrands();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the token makes any retry already scheduled fail the identity check in reload,
        // so no request goes out while stopped.
        pendingReload = null;
    }

    /**
     * @brief  Requests the list of accepted brands; on success calls
     *         {@link #updateViewOnStoreSearchChanged(java.util.List)} with the results, otherwise schedules a retry.
     */
    protected void doLoadAcceptedBrands() {
        final BrandsListRequest brandsListRequest = new BrandsListRequest(getTwiceActivity().getBackendManager());
        // The check is by identity: if the user starts, stops and starts again, the first reload
        // no longer equals pendingReload and exits without sending a request.
        final Runnable reload = new Runnable() {
            @Override
            public void run() {
                if (pendingReload == this) doLoadAcceptedBrands();
            }
        };
        pendingReload = reload;

        // A false return means the request was not started; the retry is then scheduled without
        // checking pendingReload, because reload checks it itself when it runs.
        if (!brandsListRequest.execute(new Runnable() {
            @Override
            public void run() {
                // Any state other than SUCCESS retries after the global retry delay, until the
                // fragment stops or starts a newer load; nothing here caps the number of attempts.
                if (brandsListRequest.getState() != RequestState.SUCCESS) {
                    AppLog.error("SellPageLoadAcceptedBrandsAction failed.");
                    if (pendingReload == reload) getTwiceActivity().getBackendManager().scheduleDelayed(reload, GlobalContext.getInstance().getRetryDelayMs());
                    return;
                }

                final List<Values> listOfBrandValues = new ArrayList<>();

                // Each element's dispName is used as both the canonical and the display name, and
                // isAccepted becomes the flag that picks the row icon.
                ArrayNode brands = (ArrayNode) brandsListRequest.getBrands();
                for (int i = 0; i < brands.size(); ++i) {
                    JsonNode b = brands.get(i);
                    String brandName = b.get("dispName").asText();
                    Values valueNode = new Values();

                    valueNode.setCanName(brandName);
                    valueNode.setDispName(brandName);
                    valueNode.setIsAvailable(b.get("isAccepted").asBoolean());

                    listOfBrandValues.add(valueNode);
                }
                // Runs only after a successful reply; the result list is built in full before it
                // is handed over.
                updateViewOnStoreSearchChanged(listOfBrandValues);
            }
        })) {
            AppLog.error("failed to spawn SellPageLoadAcceptedBrandsAction");
            getTwiceActivity().getBackendManager().scheduleDelayed(reload, GlobalContext.getInstance().getRetryDelayMs());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Guards the case where the view was destroyed before onCreateView ever assigned the
        // delegate.
        if (null != filterDelegate) filterDelegate.onOwnerDestroyingView();
    }

    /*********************************************************************************************************************
     * Event-specific update / redraw logic
     ********************************************************************************************************************/

    protected synchronized void updateViewOnStoreSearchChanged(List<Values> data) {
        View root = getView();
        // The view is gone when the list arrives after the user left the page.
        if (root == null) return;
        root.findViewById(R.id.ui_widget_filterable_values_loading).setVisibility(View.GONE);
        root.findViewById(R.id.ui_widget_filterable_values_no_values).setVisibility(View.VISIBLE);

        filterDelegate.setBrandsData(data);
    }

}
