/*
 * Submits the checkout as a purchase order, paid with either a Stripe card token or a PayPal
 * confirmation. buildBody reads the shared CheckoutDetails, fills a generated CheckoutArgs and
 * serializes it with flexjson. On success the handler tells the app, reports the order to the
 * checkout tracker and records a purchase event.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.model.CheckoutDetails;
import com.valrato.android.shopapp.ui.EventBus;
import com.valrato.autogen.checkout_action.CheckoutArgs;
import com.valrato.autogen.checkout_settings.Address;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.stripe.android.util.TextUtils;

import flexjson.JSONSerializer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class PurchaseOrderRequest extends AjaxRequest
{
  /**
   * Exactly one of cardToken and paypalConfirmation is non-null, depending on which constructor
   * was used.
   */
  final String cardToken;
  final PaymentConfirmation paypalConfirmation;
  /**
   * Label passed to onCheckoutSuccess, "Stripe" or "Paypal".
   */
  final String paymentMethod;

  public PurchaseOrderRequest(BackendManager appContext, String stripeToken)
  {
    super(appContext);
    cardToken = stripeToken;
    paypalConfirmation = null;
    paymentMethod = "Stripe";
  }

  public PurchaseOrderRequest(BackendManager appContext, PaymentConfirmation confirmation)
  {
    super(appContext);
    cardToken = null;
    paypalConfirmation = confirmation;
    paymentMethod = "Paypal";
  }

  @Override
  protected JSONObject buildBody() {
    CheckoutDetails checkoutDetails = getAppContext().getCheckoutDetails();
    // Checkout details must be settled before an order can be built from them.
    AppLog.assertTrue(!checkoutDetails.isIndeterminate());

    CheckoutArgs args = new CheckoutArgs();
    // The request always asks for account credit to be applied.
    args.setApply_credit(true);
    // The checkout note goes out as the coupon code, after passing through nullIfBlank.
    args.setCoupon_code(TextUtils.nullIfBlank(checkoutDetails.getNote()));

    boolean usingPaypal = false;
    // PayPal orders carry no card token or billing address; only card orders set those.
    if (paypalConfirmation != null) {
      args.setPay_pal_mobile_confirmation(paypalConfirmation.b());
      usingPaypal = true;
    } else {
      args.setCard_token(cardToken);
      // If billing matches shipping, the shipping address is also the billing address. Otherwise the
      // billing address is built from the billing info.
      if (checkoutDetails.isBillingSameAsShipping()) {
        args.setBilling_address(checkoutDetails.getShippingAddress());
      } else {
        args.setBilling_address(new Address(checkoutDetails.getBillingInfo()));
      }
    }
    // Shipping address and email are sent for both payment kinds.
    args.setShipping_address(checkoutDetails.getShippingAddress());
    args.setEmail(checkoutDetails.getEmail());

    try {
      JSONObject value = new JSONObject((new JSONSerializer()).serialize(args));
      // For PayPal the confirmation field is written into the serialized JSON once more.
      if (usingPaypal) value.put("pay_pal_mobile_confirmation", paypalConfirmation.b());
      return value;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected String getEndpoint()
  {
    return "ajax/checkout/purchase-order";
  }

  @Override
  protected AjaxCallback createHandler()
  {
    return new AjaxCallback(this) {
      @Override
      public int getTimeoutMs()
      {
        // Purchase replies use a 3000 ms timeout instead of the base callback's value.
        return 3000;
      }

      @Override
      protected void onResult(JSONObject object)
      {
        // Success is reported before the reply is read, so a malformed reply still counts as a
        // completed checkout.
        getAppContext().onCheckoutSuccess(paymentMethod);
        try {
          // Collects each item's integer id; for items [{"id":5},{"id":9}] the list is [5, 9] and
          // the item count passed below is 2.
          JSONArray jsonIds = object.getJSONArray("items");
          ArrayList<Integer> itemIds = new ArrayList<Integer>(jsonIds.length());
          for (int i = 0; i < jsonIds.length(); i++) {
            JSONObject e = jsonIds.getJSONObject(i);
            itemIds.add(e.getInt("id"));
          }
          // The isConversion flag is passed negated. Any missing or mistyped field jumps to the
          // catch, which skips this call but still records the purchase event below.
          getAppContext().getCheckoutTracker().onPurchaseCompleted(
            object.getJSONArray("items").length(),
            object.getInt("total"),
            object.getString("id"),
            object.getJSONObject("user").getString("email"),
            !object.getBoolean("isConversion"),
            itemIds);
        } catch (Exception e) {
          AppLog.dumpThrowable(e);
        }
        // Recorded whether or not the tracker call succeeded.
        getAppContext().recordEvent(EventBus.EventType.PURCHASE_SUCCESSFUL);
      }
    };
  }
}
