/*
 * Checkout dialog page that shows the order summary totals and follows the summary model as it
 * changes. onCreateView looks up every view and registers the page as a listener on the order
 * summary, and onDestroyView removes it again. setupView picks one of three displays from the
 * summary state: a throbber while UNKNOWN, an error message when NULL, and the price breakdown
 * when KNOWN. onStart sets up the dialog's buttons and title and draws the first display, and
 * every model change redraws it on the UI thread.
 */
package com.valrato.android.shopapp.ui.dialogs.checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.model.CheckoutDetails;
import com.valrato.android.shopapp.model.CheckoutOption;
import com.valrato.android.shopapp.model.Model;
import com.valrato.android.shopapp.model.ModelEvent;
import com.valrato.android.shopapp.model.ModelListener;
import com.valrato.android.shopapp.model.OrderSummary;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

public class SaleInfoScreen extends PageFragment implements ModelListener {
    /**
     * All view fields are set in onCreateView and read by setupView, so setupView must not run
     * before the view has been created.
     */
    View throbber;

    View mainDisplay;

    TwiceTextView subtotal;
    TwiceTextView shipping;

    TwiceTextView couponName;
    TwiceTextView couponDescription;
    TwiceTextView couponDeduction;

    TwiceTextView storeCredit;

    TwiceTextView finalTotal;

    TwiceTextView tax;
    View taxSection;
    View couponSection;
    View storeCreditSection;
    View errorMessage;

    /**
     * Rebuilds the whole display from the current summary each time, so repeated calls are
     * harmless. Any state other than the three handled ones throws UnsupportedOperationException.
     */
    protected void setupView() {
        OrderSummary checkoutController = getTwiceActivity().getBackendManager().getOrderSummary();
        boolean showDetails = false;
        switch (checkoutController.getState()) {
            case UNKNOWN:
                mainDisplay.setVisibility(View.GONE);
                throbber.setVisibility(View.VISIBLE);
                errorMessage.setVisibility(View.GONE);
                break;
            case NULL:
                mainDisplay.setVisibility(View.GONE);
                throbber.setVisibility(View.GONE);
                errorMessage.setVisibility(View.VISIBLE);
                break;
            case KNOWN:
                mainDisplay.setVisibility(View.VISIBLE);
                throbber.setVisibility(View.GONE);
                errorMessage.setVisibility(View.GONE);
                showDetails = true;
                break;
            default:
                throw new UnsupportedOperationException();
        }
        // Amount rows are written only for a KNOWN summary; in the other states their earlier text
        // stays but is hidden along with the scroll view.
        if (showDetails) {
            subtotal.setText(checkoutController.getSubtotalText());
            shipping.setText(checkoutController.getShippingText());
            // When the summary reports no tax, the tax row is hidden rather than shown empty.
            if (checkoutController.hasTax()) {
                tax.setText(checkoutController.getTaxText());
                taxSection.setVisibility(View.VISIBLE);
            } else {
                taxSection.setVisibility(View.GONE);
            }
            finalTotal.setText(checkoutController.getTotalText());

            // The argument false is passed through unchanged; the returned details are used here
            // only for the option shown in the coupon row.
            CheckoutDetails details = getTwiceActivity().getBackendManager().getCheckoutDetailsFor(false);

            CheckoutOption coupon = details.getPaymentOption();
            // A null option hides the whole coupon section. Otherwise its label goes in the
            // heading, so a label X becomes "Coupon (X)", and its value goes in the description.
            if (coupon != null) {
                couponName.setText("Coupon (" + coupon.getLabel() + ")");
                couponDescription.setText(coupon.getValue());
                couponDeduction.setText(checkoutController.getDiscountText());

                couponSection.setVisibility(View.VISIBLE);
            } else {
                couponSection.setVisibility(View.GONE);
            }

            // The store credit row needs both conditions, credit available on the account and a
            // discount in the summary; its text comes from the summary's coupon discount text.
            if (getTwiceActivity().getBackendManager().getAccountModel().isStoreCreditAvailable() && checkoutController.hasCouponDiscount()) {
                storeCredit.setText(checkoutController.getCouponDiscountText());
                storeCreditSection.setVisibility(View.VISIBLE);
            } else {
                storeCreditSection.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mainDisplay = v.findViewById(R.id.ui_dialogs_sale_info_scroll_view);
        throbber = v.findViewById(R.id.ui_dialogs_sales_info_throbber);
        errorMessage = v.findViewById(R.id.ui_dialogs_sales_error_message);

        subtotal = (TwiceTextView) v.findViewById(R.id.ui_dialogs_sale_info_subtotal);
        shipping = (TwiceTextView) v.findViewById(R.id.ui_dialogs_sale_info_shipping);
        tax = (TwiceTextView) v.findViewById(R.id.ui_dialogs_sale_info_tax);
        taxSection = v.findViewById(R.id.ui_dialogs_sale_info_tax_section);

        couponSection = v.findViewById(R.id.ui_dialogs_sale_info_coupon_section);
        couponDeduction = (TwiceTextView)  v.findViewById(R.id.ui_dialogs_sale_info_coupon_deduction);
        couponName = (TwiceTextView)  v.findViewById(R.id.ui_dialogs_sale_info_coupon_name);
        couponDescription = (TwiceTextView) v.findViewById(R.id.ui_dialogs_sale_info_coupon_description);

        storeCreditSection = v.findViewById(R.id.ui_dialogs_sale_info_store_deduction);
        storeCredit = (TwiceTextView)  v.findViewById(R.id.ui_dialogs_sale_info_store_credit);

        finalTotal = (TwiceTextView) v.findViewById(R.id.ui_dialogs_sale_info_final_total);

        // Registered here and removed in onDestroyView, so the listener lasts exactly as long as
        // this page's view.
        getTwiceActivity().getBackendManager().getOrderSummary().addListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getTwiceActivity().getBackendManager().getOrderSummary().removeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        ContentsFragment c = getContentsFragment();
        c.getBackButton().setButtonState(BackButtonState.XBUTTON);
        c.getNextButton().setButtonState(NextButtonState.TEXT);

        c.getNextButton().setNextButtonText(getTwiceActivity().getResources().getString(R.string.sale_info_next_action));

        c.setTitle(getTwiceActivity().getResources().getString(R.string.sale_info_title));

        // The next action closes the dialog with dismiss(false).
        c.getNextButton().setActionOnClick(new Runnable() {
            @Override
            public void run() {
                dismiss(false);
            }
        });

        // Draws from the summary state current at start; later changes arrive through
        // onModelChange.
        setupView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.ui_dialogs_sale_info;
    }

    @Override
    public void onModelChange(Model model, ModelEvent modelEvent) {
        // The redraw is posted to the UI thread because it touches views, whatever thread raised
        // the model event.
        UIRun.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupView();
            }
        });
    }
}
