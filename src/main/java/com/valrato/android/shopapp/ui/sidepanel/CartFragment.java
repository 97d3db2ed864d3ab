/*
 * Shows the shopping cart as a side panel: the item list, shipping and billing summaries, the
 * order total, the sign-in and sign-out controls and the checkout button. onCreateView binds the
 * views and tap handlers and registers for three event-bus events, which onDestroyView
 * unregisters. onResume adds this fragment as a listener on four backend models, draws their
 * current state once and starts a cart sync; onPause removes those listeners. After that,
 * onModelChange sends each model change to a refresh method, and the refresh methods post their
 * view updates to the UI thread through UIRun. Checkout either opens the checkout dialog or starts
 * the PayPal service and screen, and the PayPal result comes back as a PAYPAL_SERVICE_RESPONDED
 * event that sends a PurchaseOrderRequest.
 */
package com.valrato.android.shopapp.ui.sidepanel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.model.AccountModel;
import com.valrato.android.shopapp.model.CartChangedEvent;
import com.valrato.android.shopapp.model.CartModel;
import com.valrato.android.shopapp.model.CheckoutDetails;
import com.valrato.android.shopapp.model.Model;
import com.valrato.android.shopapp.model.ModelEvent;
import com.valrato.android.shopapp.model.ModelListener;
import com.valrato.android.shopapp.model.OrderSummary;
import com.valrato.android.shopapp.model.PaymentMethod;
import com.valrato.android.shopapp.model.SummaryState;
import com.valrato.android.shopapp.api.request.PurchaseOrderRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.ui.EventBus.EventBusClient;
import com.valrato.android.shopapp.ui.EventBus.EventType;
import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.ListViewScrollStateSaver;
import com.valrato.android.shopapp.ui.widgets.SandwhichedListView;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;
import com.valrato.android.shopapp.ui.widgets.UIStringUtils;
import com.valrato.autogen.shopsearch.Items;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Side panel showing the contents of the user's cart, together with the
 * shipping, billing and total details needed to place the purchase order.
 */
public class CartFragment extends TwiceFragment implements ModelListener, EventBusClient {
  public static final String FRAGMENT_TAG = "FRAG_SIDEPANEL_CART";

  /**
   * Cart items in the order this fragment first saw them. onCartChange only adds to this list; it
   * is emptied only in resetVisibleItems.
   */
  ArrayList<ShopItem> visibleItems = new ArrayList<>();
  /**
   * Ids already present in visibleItems, so that repeated onCartChange calls never add a second
   * entry for the same item. Every add and every clear touches both collections together.
   */
  HashSet<String> visibleItemsDigest = new HashSet<>();

  SandwhichedListView cartListView;
  /**
   * Final and created with the fragment, so it outlives view recreation; onCreateView attaches it
   * to each new list view.
   */
  final CartListViewAdapter cartListAdapter = new CartListViewAdapter(this);
  /**
   * Created in onCreateView and bound to the list view there; onDestroyView unbinds it.
   */
  ListViewScrollStateSaver scrollStateSaver;

  TwiceTextView userNameLabel;
  TwiceTextView editShipsTo;
  TwiceTextView editBillsTo;
  View signedInPanel;
  View signedOutPanel;
  TwiceTextView costTotal;
  View totalThrobber;
  View shippingThrobber;
  View billingThrobber;
  View throbber;
  View emptyLabel;
  TwiceTextView checkoutButton;

  /**
   * setTitle joins this with cartTimerDisplay. For example, "Cart" and "04:59" give "Cart -
   * 04:59", and an empty timer gives just "Cart".
   */
  String title = "";
  String cartTimerDisplay = "";

  /**
   * Generation stamp for the 10-second total watchdog in onSalesInfoChanged. It is set to the
   * current time when the throbber appears and to 0 when the total is shown.
   */
  long debugTotalThrobberTimestamp;

  /**
   * True between onResume and onPause. The watchdog does nothing when this is false.
   */
  boolean resumed = false;

  // Whether this fragment started the PayPal service
  private boolean launchedPaypal = false;

  @Override
  public int getLayoutId() {
    return R.layout.ui_sidepanel_cart_fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View mainView = super.onCreateView(inflater, container, savedInstanceState);

    // The minimum height is the footer, plus four standard panels, plus one list row. With a 48px
    // footer, 56px panels and a 64px row, that is 48 + 224 + 64 = 336px.
    LinearLayout linearLayoutChild = (LinearLayout) mainView
        .findViewById(R.id.ui_sidepanel_body);
    Resources resources = getTwiceActivity().getResources();
    int height = resources
        .getDimensionPixelSize(R.dimen.ui_sidepanel_cart_footer_height);
    height += resources
        .getDimensionPixelSize(R.dimen.ui_sidepanel_cart_standard_panel_height) * 4;
    linearLayoutChild.setMinimumHeight(height
        + resources.getDimensionPixelSize(R.dimen.ui_sidepanel_cart_list_view_row_height));

    final ScrollView scrollView = (ScrollView) mainView
        .findViewById(R.id.ui_sidepanel_cart_scrollview);
    // Posted rather than called directly, because before layout getBottom() is still 0. Running
    // after layout makes the scroll view open at its bottom.
    scrollView.post(UIRun.wrap(new Runnable() {
      @Override
      public void run() {
        scrollView.scrollTo(0, scrollView.getBottom());
      }
    }));

    cartListView = (SandwhichedListView) mainView
        .findViewById(R.id.ui_sidepanel_cart_contents);
    cartListView
        .setEmptyView(mainView
            .findViewById(R.id.ui_sidepanel_cart_contents_empty_view));
    cartListView.setAdapter(cartListAdapter);
    cartListView.setCrustyAncestor(scrollView);
    // The list sits inside a scroll view. On ACTION_DOWN the outer view is told not to intercept
    // for the rest of that gesture, so the list scrolls itself. The event is then handed to the
    // list's own onTouchEvent, and its result is returned.
    cartListView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
          case MotionEvent.ACTION_DOWN:
            scrollView.requestDisallowInterceptTouchEvent(true);
            break;
        }
        return view.onTouchEvent(motionEvent);
      }
    });

    // onCartChange uses this saver to save the scroll position before notifyDataSetChanged and
    // restore it after.
    scrollStateSaver = new ListViewScrollStateSaver();
    scrollStateSaver.setListView(cartListView);

    userNameLabel = (TwiceTextView) mainView
        .findViewById(R.id.ui_sidepanel_cart_username);
    editShipsTo = (TwiceTextView) mainView
        .findViewById(R.id.ui_sidepanel_cart_shipping_edit);
    editBillsTo = (TwiceTextView) mainView
        .findViewById(R.id.ui_sidepanel_cart_billing_edit);
    signedInPanel = mainView
        .findViewById(R.id.ui_sidepanel_cart_signed_in_panel);
    signedOutPanel = mainView
        .findViewById(R.id.ui_sidepanel_cart_signed_out_panel);
    costTotal = (TwiceTextView) mainView
        .findViewById(R.id.ui_sidepanel_cart_total_value);
    totalThrobber = mainView
        .findViewById(R.id.ui_sidepanel_cart_total_throbber);
    shippingThrobber = mainView
        .findViewById(R.id.ui_sidepanel_cart_shipping_throbber);
    billingThrobber = mainView
        .findViewById(R.id.ui_sidepanel_cart_billing_throbber);
    throbber = mainView.findViewById(R.id.ui_sidepanel_cart_contents_loading);
    emptyLabel = mainView
        .findViewById(R.id.ui_sidepanel_cart_contents_empty_label);
    checkoutButton = (TwiceTextView) mainView
        .findViewById(R.id.ui_sidepanel_cart_buy_button);
    // The checks run in order, and the first one that matches wins. For example, a cart with 2
    // items, loaded details, complete shipping and no billing reaches situation 3 and asks for
    // billing info. Every branch sets situation, so the logged code is always between 0 and 6.
    StandardTapHandler.handle(checkoutButton, new Runnable() {
      @Override
      public void run() {
        int situation = -1;
        BackendManager backendManager = getTwiceActivity()
            .getBackendManager();
        AppLog.error("[Checkout] attempted. (guest="
            + !backendManager.getAccountModel().isSignedIn()
            + ", len(cart)="
            + backendManager.getCartModel().getItemCount() + ")");
        if (backendManager.getCartModel().getItemCount() == 0) {
          situation = 0;
          getTwiceActivity().showMessage(
              "There's nothing in your cart to checkout!");
        } else if (backendManager.getCheckoutDetailsFor(false)
            .isIndeterminate()) {
          situation = 1;
          getTwiceActivity()
              .showMessage(
                  "Please wait, we're still loading purchase details...");
        } else if (!backendManager.getCheckoutDetails()
            .isShippingComplete()) {
          situation = 2;
          getTwiceActivity().showMessage(
              "Please update Shipping Information first.");
        } else if (!backendManager.getCheckoutDetails()
            .isBillingComplete()) {
          situation = 3;
          getTwiceActivity().showMessage(
              "Please update Billing Information first.");
        } else if (backendManager.getOrderSummary().getState() != SummaryState.KNOWN) {
          situation = 4;
          AppLog.error("[Checkout] attempted but cost oracle state was not known");
          getTwiceActivity().showMessage(
              "Please wait while we update the order total...");
        } else if (backendManager.getCheckoutDetails()
            .getPaymentMethod() == PaymentMethod.PAYPAL) {
          situation = 5;
          launchPaypal();
        } else {
          situation = 6;
          AppLog.error("[Checkout] Window Shown.");
          getTwiceActivity().getUIManager().getDialogsManager()
              .requestShow(DialogType.CHECKOUT);
        }
        AppLog.error("[Checkout] checkout situation code was "
            + situation);
      }
    });

    StandardTapHandler.handle(
        mainView.findViewById(R.id.ui_sidepanel_cart_sign_in),
        new Runnable() {
          @Override
          public void run() {
            // While the account model has the install promo pending, the install promo replaces the
            // sign-in dialog. The create-account handler below does the same.
            DialogType type = getTwiceActivity().getBackendManager()
                .getAccountModel().isInstallPromoPending() ? DialogType.INSTALLPROMO
                : DialogType.SIGNIN;
            getTwiceActivity().getUIManager().getDialogsManager()
                .requestShow(type);
          }
        });

    StandardTapHandler.handle(
        mainView.findViewById(R.id.ui_sidepanel_cart_sign_out),
        new Runnable() {
          @Override
          public void run() {
            getTwiceActivity().getUIManager().getDialogsManager()
                .requestShow(DialogType.SIGNOUT);
          }
        });

    StandardTapHandler.handle(
        mainView.findViewById(R.id.ui_sidepanel_cart_create_account),
        new Runnable() {
          @Override
          public void run() {
            DialogType type = getTwiceActivity().getBackendManager()
                .getAccountModel().isInstallPromoPending() ? DialogType.INSTALLPROMO
                : DialogType.CREATEACCOUNT;
            getTwiceActivity().getUIManager().getDialogsManager()
                .requestShow(type);
          }
        });

    // The text view is made non-clickable and its parent row gets the tap handler, so a tap
    // anywhere on the row opens the billing dialog. The shipping and total rows below follow the
    // same pattern.
    editBillsTo.setClickable(false);
    StandardTapHandler.handle((View) editBillsTo.getParent(), new Runnable() {
      @Override
      public void run() {
        getTwiceActivity().getUIManager().getDialogsManager()
            .requestShow(DialogType.BILLING);
      }
    });

    editShipsTo.setClickable(false);
    StandardTapHandler.handle((View) editShipsTo.getParent(), new Runnable() {
      @Override
      public void run() {
        getTwiceActivity()
            .getUIManager()
            .getDialogsManager()
            .requestShow(DialogType.SHIPPING);
        AppLog.error("[SHIPPING] screen shown: "
            + getTwiceActivity().getBackendManager().getAccountModel()
                .isSignedIn() + " "
            + getTwiceActivity().getBackendManager().getCartModel()
                .getItemCount());
      }
    });

    costTotal.setClickable(false);
    StandardTapHandler.handle((View) costTotal.getParent(), new Runnable() {
      @Override
      public void run() {
        getTwiceActivity().getUIManager().getDialogsManager()
            .requestShow(DialogType.SALE_INFO);
      }
    });

    // onDestroyView unregisters these same three event types; the two lists must stay matched.
    getTwiceActivity()
        .getUIManager()
        .getEventBus()
        .registerEventBusClientFor(EventType.CART_TIMER_CHANGE,
            this);
    getTwiceActivity().getUIManager().getEventBus()
        .registerEventBusClientFor(EventType.PURCHASE_SUCCESSFUL, this);
    getTwiceActivity()
        .getUIManager()
        .getEventBus()
        .registerEventBusClientFor(EventType.PAYPAL_SERVICE_RESPONDED,
            this);

    return mainView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The total watchdog checks this flag before it logs anything.
    resumed = true;

    // Listen for model updates
    getTwiceActivity().getBackendManager().getAccountModel()
        .addListener(this);
    getTwiceActivity().getBackendManager().getCartModel()
        .addListener(this);
    getTwiceActivity().getBackendManager().getCheckoutDetailsFor(false)
        .addListener(this);
    getTwiceActivity().getBackendManager().getOrderSummary()
        .addListener(this);

    onUserStateChange();
    onCartChange();
    onCheckoutDetailsChange();
    onSalesInfoChanged();

    // The sync runs after listeners are attached, so the change events it produces reach
    // onModelChange.
    getTwiceActivity().getBackendManager().getCartModel()
        .startSync(false);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Uses the same four getters as onResume, so every listener added there is removed here.
    getTwiceActivity().getBackendManager().getAccountModel()
        .removeListener(this);
    getTwiceActivity().getBackendManager().getCartModel()
        .removeListener(this);
    getTwiceActivity().getBackendManager().getCheckoutDetailsFor(false)
        .removeListener(this);
    getTwiceActivity().getBackendManager().getOrderSummary()
        .removeListener(this);
    // Cleared after the listeners are removed; any watchdog that fires from now on ignores itself.
    resumed = false;
  }

  /**
   * Reads the account model on the calling thread and swaps the signed-in and signed-out panels on
   * the UI thread. When signed out it also clears the collected items and starts a fresh cart
   * sync.
   */
  public void onUserStateChange() {
    final AccountModel accountModel = getTwiceActivity().getBackendManager()
        .getAccountModel();
    UIRun.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (accountModel.isSignedIn()) {
          signedInPanel.setVisibility(View.VISIBLE);
          signedOutPanel.setVisibility(View.GONE);
        } else {
          signedInPanel.setVisibility(View.GONE);
          signedOutPanel.setVisibility(View.VISIBLE);
        }
        updateButtonTexts();
        getTwiceActivity().getUIManager().updateUserNameLabel(userNameLabel,
            accountModel);
      }
    });

    // Rows collected while signed in are dropped here, and resetVisibleItems also starts a new
    // sync.
    if (!accountModel.isSignedIn()) {
      resetVisibleItems();
    }
  }

  /**
   * Can be called from any thread; the view work is posted to the UI thread.
   */
  public void updateButtonTexts() {
    UIRun.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        onUiThreadUpdateButtonTexts();
      }
    });
  }

  /**
   * Touches views, so it must run on the UI thread. The shipping and billing rows each have three
   * states. While details load, a throbber shows. When the section is complete, a left-aligned
   * summary appears in the standard color. Otherwise the row shows "Edit", or "Edit as guest" when
   * signed out, right-aligned in the highlight color.
   */
  final void onUiThreadUpdateButtonTexts() {
    boolean signedIn = getTwiceActivity().getBackendManager()
        .getAccountModel().isSignedIn();
    CheckoutDetails details = getTwiceActivity().getBackendManager()
        .getCheckoutDetailsFor(false);
    // Shipping info panel
    if (details.isIndeterminate()) {
      shippingThrobber.setVisibility(View.VISIBLE);
      editShipsTo.setVisibility(View.GONE);
    } else {
      shippingThrobber.setVisibility(View.GONE);
      editShipsTo.setVisibility(View.VISIBLE);
      if (details.isShippingComplete()) {
        // Builds name, street, [street2,] city, state and zip, separated by ", ". street2 is
        // included only if it is non-empty after trimming; a null street2 counts as empty, and so
        // does one made only of spaces.
        StringBuffer shipAddyBuffer = new StringBuffer();
        shipAddyBuffer.append(details.getShippingAddress().getName())
            .append(", ")
            .append(details.getShippingAddress().getStreet()).append(", ");
        if (StringUtils.nullToEmpty(
            details.getShippingAddress().getStreet2()).trim()
            .length() > 0) {
          shipAddyBuffer.append(details.getShippingAddress().getStreet2())
              .append(", ");
        }
        shipAddyBuffer.append(
            details.getShippingAddress().getCity())
            .append(", ")
            .append(details.getShippingAddress().getState()).append(", ")
            .append(details.getShippingAddress().getZip());
        editShipsTo.setText(shipAddyBuffer.toString());
        editShipsTo.setTextColor(getTwiceActivity().getResources().getColor(
            R.color.twice_whitebg_standard_text_color));
        editShipsTo.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      } else {
        if (signedIn) {
          editShipsTo.setText("Edit");
        } else {
          editShipsTo.setText("Edit as guest");
        }
        editShipsTo.setTextColor(getTwiceActivity().getResources().getColor(
            R.color.twice_whitebg_highlight_text_color));
        editShipsTo.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
      }
    }

    // Billing info panel.
    if (details.isIndeterminate()) {
      billingThrobber.setVisibility(View.VISIBLE);
      editBillsTo.setVisibility(View.GONE);
    } else {
      billingThrobber.setVisibility(View.GONE);
      editBillsTo.setVisibility(View.VISIBLE);
      if (details.isBillingComplete()) {
        // A completed billing section shows whatever UIStringUtils derives from the details.
        editBillsTo.setText(UIStringUtils.getPaymentMethodDisplay(details));
        editBillsTo.setTextColor(getTwiceActivity().getResources().getColor(
            R.color.twice_whitebg_standard_text_color));
        editBillsTo.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      } else {
        if (signedIn) {
          editBillsTo.setText("Edit");
        } else {
          editBillsTo.setText("Edit as guest");
        }
        editBillsTo.setTextColor(getTwiceActivity().getResources().getColor(
            R.color.twice_whitebg_highlight_text_color));
        editBillsTo.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
      }
    }

    // Checkout button.
    if (signedIn) {
      checkoutButton.setText("Place order");
    } else {
      checkoutButton.setText("Place order as guest");
    }

  }

  /**
   * Stores the title, then posts the update. The runnable reads title and cartTimerDisplay when it
   * runs, so a timer change made before then is included. The navigation title is overridden for
   * the "cart" page.
   */
  protected void setTitle(String newTitle) {
    this.title = newTitle;
    UIRun.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        getTwiceActivity()
            .getUIManager()
            .getNavigationManager()
            .overridePageTitleTo(
                "cart",
                title
                    + (cartTimerDisplay.length() > 0 ? " - "
                        + cartTimerDisplay : ""));
      }
    });

  }

  /**
   * Reapplies the current title so that the navigation title picks up the new timer suffix.
   */
  protected void setCartTimerDisplay(String s) {
    this.cartTimerDisplay = s;
    setTitle(title);

  }

  /**
   * Read the state for the cart model and populate the listview with the
   * results.
   */
  public void onCartChange() {
    final CartModel cartModel = getTwiceActivity().getBackendManager()
        .getCartModel();
    UIRun.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The scroll position is saved before the adapter changes and restored after
        // notifyDataSetChanged, so the list keeps its place.
        scrollStateSaver.saveListScrollState();
        // While the cart is stale, the title reads "Loading...", the adapter is forced empty and
        // the throbber replaces the empty label.
        if (cartModel.isStale()) {
          setTitle("Loading...");
        } else {
          int count = cartModel.getItemCount();
          setTitle(UIStringUtils.cartCountToDisplayString(count));
        }
        cartListAdapter.setForceEmpty(cartModel.isStale());
        if (cartModel.isStale()) {
          emptyLabel.setVisibility(View.GONE);
          throbber.setVisibility(View.VISIBLE);
        } else {
          emptyLabel.setVisibility(View.VISIBLE);
          throbber.setVisibility(View.GONE);

          // Items are appended only if they are still in the cart and their id is not yet in the
          // digest. For example, if the cart holds A and B and A is already visible, only B is
          // added. Nothing is removed here.
          for (Items items : cartModel.getItems()) {
            if (cartModel.isItemInCart(items.getId())
                && !visibleItemsDigest.contains(items.getId())) {
              visibleItems.add(new ShopItem(items));
              visibleItemsDigest.add(items.getId());
            }
          }
        }
        cartListAdapter.notifyDataSetChanged();
        scrollStateSaver.restoreListScrollState();
      }
    });

  }

  /**
   * Checkout details affect only the shipping, billing and checkout button texts.
   */
  public void onCheckoutDetailsChange() {
    updateButtonTexts();

  }

  /**
   * Always writes the total text. If the summary state is UNKNOWN, a throbber is shown instead and
   * a 10-second diagnostic watchdog is armed; otherwise the total is shown and the watchdog is
   * disarmed.
   */
  public void onSalesInfoChanged() {
    UIRun.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        costTotal.setText(getTwiceActivity().getBackendManager()
            .getOrderSummary().getTotalText());
        if (getTwiceActivity().getBackendManager().getOrderSummary()
            .getState() == SummaryState.UNKNOWN) {
          totalThrobber.setVisibility(View.VISIBLE);
          costTotal.setVisibility(View.GONE);
          // frozenTimestamp captures this stamp. Suppose the throbber appears at t=1000: if the
          // total becomes known, the stamp goes to 0; if the throbber is shown again at t=5000,
          // the stamp becomes 5000. Either way, the check at t=11000 sees a mismatch and does
          // nothing.
          debugTotalThrobberTimestamp = System.currentTimeMillis();
          final long frozenTimestamp = debugTotalThrobberTimestamp;
          // 10 seconds, in milliseconds, as passed to scheduleDelayed.
          long delay = 10 * 1000;
          getTwiceActivity().getBackendManager().scheduleDelayed(
              new Runnable() {
                @Override
                public void run() {
                  if (!resumed || frozenTimestamp != debugTotalThrobberTimestamp) {
                    // Completely ignore this handler!
                  } else {
                    CartModel cartModel = getTwiceActivity()
                        .getBackendManager().getCartModel();
                    CheckoutDetails checkoutDetails = getTwiceActivity()
                        .getBackendManager().getCheckoutDetailsFor(false);
                    AccountModel accountModel = getTwiceActivity()
                        .getBackendManager().getAccountModel();
                    OrderSummary orderSummary = getTwiceActivity()
                        .getBackendManager().getOrderSummary();
                    // A diagnostic code that is only logged and never changes the UI. 1 means a
                    // loaded, empty cart. 2 means the cart is stale or the details are still
                    // loading. 3 means signed in with null store credit. 4 means a coupon sync is
                    // needed with no coupon applied. 5 means a coupon is pending. 6 means none of
                    // these.
                    int code = -1;
                    if (!cartModel.isStale() && cartModel.getItemCount() == 0) {
                      code = 1;
                    } else if (!cartModel.isStale()
                        && !checkoutDetails.isIndeterminate()) {
                      if (accountModel.isSignedIn()
                          && accountModel.getStoreCredit() == null) {
                        code = 3;
                      } else {
                        if (orderSummary.needsCouponSync()
                            && !orderSummary.hasAppliedCoupon()) {
                          code = 4;
                        } else if (orderSummary.couponPending) {
                          code = 5;
                        } else {
                          code = 6;
                        }
                      }
                    } else {
                      code = 2;
                    }

                    // The Exception is created only to carry this message to dumpThrowable; it is
                    // never thrown.
                    AppLog.dumpThrowable(new Exception(
                        "Long $total throbber: "
                            + code
                            + " "
                            + orderSummary.getState()
                            + " "
                            + resumed
                            + " "
                            + (cartListView == null)
                            + " "
                            + getTwiceActivity().getBackendManager()
                                .getConnectionManager().describe()));
                  }
                }
              }, delay);
        } else {
          totalThrobber.setVisibility(View.GONE);
          costTotal.setVisibility(View.VISIBLE);
          debugTotalThrobberTimestamp = 0L;
        }
      }
    });

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Model listeners were already removed in onPause; this clears the view reference and the
    // event-bus registrations made in onCreateView.
    cartListView = null;
    // Unbinds the saver so it no longer holds the destroyed list view.
    scrollStateSaver.setListView(null);
    getTwiceActivity()
        .getUIManager()
        .getEventBus()
        .unregisterEventBusClientFor(
            EventType.CART_TIMER_CHANGE, this);
    getTwiceActivity().getUIManager().getEventBus()
        .unregisterEventBusClientFor(EventType.PURCHASE_SUCCESSFUL, this);
    getTwiceActivity()
        .getUIManager()
        .getEventBus()
        .unregisterEventBusClientFor(
            EventType.PAYPAL_SERVICE_RESPONDED, this);
  }

  /**
   * Cart changes trigger a refresh only for the item-count event, and order-summary changes only
   * for event type 8001. Any account or checkout-details event triggers its refresh, and every
   * other event is ignored.
   */
  @Override
  public void onModelChange(Model model, ModelEvent modelEvent) {
    if (model instanceof CartModel
        && modelEvent.getType() == CartChangedEvent.TYPE_ITEM_COUNT_CHANGED) {
      onCartChange();
    } else if (model instanceof AccountModel) {
      onUserStateChange();
    } else if (model instanceof CheckoutDetails) {
      onCheckoutDetailsChange();
    } else if (model instanceof OrderSummary
        && modelEvent.getType() == 8001) {
      onSalesInfoChanged();
    }
  }

  /**
   * Clears both collections together so the digest stays in step with the list, redraws the
   * adapter, and starts a cart sync. Everything runs on the UI thread.
   */
  private void resetVisibleItems() {
    UIRun.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        visibleItems.clear();
        visibleItemsDigest.clear();
        cartListAdapter.notifyDataSetChanged();
        getTwiceActivity().getBackendManager().getCartModel()
            .startSync(false);
      }
    });
  }

  /**
   * A PayPal event must carry exactly one non-null Intent; anything else is only logged. A timer
   * event needs a String as its first argument, and an unchanged value is skipped so no redundant
   * title update is posted.
   */
  @Override
  public void onEvent(EventType type, Object... args) {
    if (type == EventType.PAYPAL_SERVICE_RESPONDED) {
      if (args == null || args.length != 1 || args[0] == null
          || !(args[0] instanceof Intent)) {
        AppLog.error("Bad args for PAYPAL_SERVICE_RESPONDED");
      } else {
        onPaypalResponded((Intent) args[0]);
      }
    } else if (type == EventType.PURCHASE_SUCCESSFUL) {
      resetVisibleItems();
    } else if (type == EventType.CART_TIMER_CHANGE
        && args.length >= 1 && (args[0] instanceof String)) {
      String current = (String) args[0];
      if (!current.equals(cartTimerDisplay)) {
        setCartTimerDisplay(current);
      }
    }

  }

  /**
   * Builds a PayPal payment for the order total, starts the PayPal service and then opens its
   * payment screen. It stops early if the payment is rejected or the fragment has no activity.
   */
  public void launchPaypal() {
    AppLog.error("[Checkout] launchPaypal()");
    CartModel cartModel = getTwiceActivity().getBackendManager()
        .getCartModel();
    StringBuffer message = new StringBuffer();
    message.append("For ").append(cartModel.getItemCount())
        .append(" Item(s) from Example Shop.");
    // Total is in cents; round to whole cents to avoid binary floating point residue
    BigDecimal cost = new BigDecimal(0.01 * getTwiceActivity()
        .getBackendManager().getOrderSummary().getTotal())
        .setScale(2, RoundingMode.HALF_UP);
    // The amount comes from the total in cents: for example, 1999 cents times 0.01, set to scale 2
    // with HALF_UP, gives 19.99. It is sent in USD with the intent "authorize".
    PayPalPayment payment = new PayPalPayment(cost, "USD", message.toString(),
        "authorize");
    // When payment.a() returns false, no PayPal screen opens, and the user is told to pay by card
    // instead.
    if (!payment.a()) {
      AppLog.error("Programming bug when trying to checkout with paypal! "
          + cost + " " + cartModel.getItemCount());
      getTwiceActivity()
          .showAlert(
              "This payment cannot be processed with PayPal.  "
                  + "Please check out with your credit card instead.");
    } else {
      Activity activity = getActivity();
      // getActivity() is null when the fragment is detached. In that case only a log line is
      // written and nothing is started.
      if (activity == null) {
        AppLog.error("[Checkout] Attempt to start Paypal service, but getActivity() was null");
      } else {
        PayPalConfiguration paypalConfig = GlobalContext.getInstance()
            .getPayPalConfig();
        paypalConfig.b(getTwiceActivity().getBackendManager()
            .getCheckoutDetails().getPayPalEmail());
        // The service is started with the same configuration object that is later put on the
        // payment screen's intent.
        Intent intent = new Intent(activity, PayPalService.class);
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", paypalConfig);
        activity.startService(intent);
        launchedPaypal = true;
        Intent actualLaunchPaypalIntent = new Intent(getTwiceActivity(),
            PaymentActivity.class);
        actualLaunchPaypalIntent.putExtra(
            "com.paypal.android.sdk.paypalConfiguration", paypalConfig);
        actualLaunchPaypalIntent.putExtra(
            "com.paypal.android.sdk.payment", payment);
        AppLog.error("[Checkout] actuallyLaunchPaypal()");
        try {
          // Flagged before the PayPal screen opens, so a death inside PayPal is noticed.
          getTwiceActivity().getBackendManager().getAppState()
              .setPaypalDied(true);
          // Started from the activity, so Android delivers the result to the activity's
          // onActivityResult with this request code, not to this fragment. Launch failures are
          // only logged.
          getTwiceActivity().startActivityForResult(
              actualLaunchPaypalIntent,
              10543);
        } catch (Exception e) {
          AppLog.error("[Checkout] failed to launch Paypal activity: " + e);
          AppLog.dumpThrowable(e);
        }
      }
    }
  }

  /**
   * Needs a confirmation extra in which confirm.a() is non-null. It then sends a
   * PurchaseOrderRequest. When execute returns false, a generic error message is sent. Otherwise
   * the request is stored on the backend and the PAYPAL_CHECKOUT dialog is shown.
   */
  protected void onPaypalResponded(Intent data) {
    AppLog.error("[Checkout] onPaypalResponded()");
    final PaymentConfirmation confirm = (PaymentConfirmation) data
        .getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
    if (confirm == null || confirm.a() == null) {
      AppLog.error("[Checkout] unexpected - paypal responded Success but confirm was invalid");
    } else {
      final BackendManager backendManager = getTwiceActivity()
          .getBackendManager();
      final PurchaseOrderRequest request = new PurchaseOrderRequest(
          backendManager, confirm);
      if (!request.execute(null, new Runnable() {
        @Override
        public void run() {
          // Runs when the request finishes. CHECKOUT_RESULT is recorded every time, and any state
          // other than SUCCESS sends the request's error and refreshes checkout.
          backendManager.recordEvent(EventType.CHECKOUT_RESULT);
          if (request.getState() != RequestState.SUCCESS) {
            backendManager.sendErrorMessage(request.getErrorMessage());
            backendManager.refreshCheckout();
          }
        }
      })) {
        AppLog.error("[Checkout] paypal ajax can't launch!");
        backendManager.sendErrorMessage(getTwiceActivity().getResources()
            .getString(R.string.generic_ajax_fail));
      } else {
        backendManager.setPurchaseOrderRequest(request);
        getTwiceActivity().getUIManager().getDialogsManager()
            .requestShow(DialogType.PAYPAL_CHECKOUT);
      }
    }
  }

  /**
   * Resetting the flag makes a second call do nothing.
   */
  private final void maybeStopPaypal() {
    if (launchedPaypal) {
      getTwiceActivity().stopService(
          new Intent(getTwiceActivity(), PayPalService.class));
      launchedPaypal = false;
    }
  }

  @Override
  public void onDetach() {
    // Any PayPal service this fragment started is stopped when the fragment leaves its activity.
    maybeStopPaypal();
    super.onDetach();
  }
}
