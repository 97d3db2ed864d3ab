/*
 * Drives an add-to-cart button inside an intercepting frame layout: it derives one of four states
 * for a single shop item from the cart model, then redraws the button, its progress spinner and
 * the parent's alpha to match. The static manage entry point builds a controller, registers it as
 * a cart model listener, attaches tap handling and stores it on the parent view under a tag, so a
 * later call can uninstall it first. Taps, cart change callbacks and item count events all lead to
 * updateState. It computes the state on the calling thread and then posts the view update to the
 * UI thread.
 */
package com.valrato.android.shopapp.ui.sidepanel.itemdetails;

import android.view.View;
import android.widget.ProgressBar;

import com.nineoldandroids.view.ViewHelper;
import com.valrato.android.R;
import com.valrato.android.common.ui.sidepanel.InterceptingFrameLayout;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.model.CartChangeListener;
import com.valrato.android.shopapp.model.CartChangeResult;
import com.valrato.android.shopapp.model.CartChangedEvent;
import com.valrato.android.shopapp.model.CartModel;
import com.valrato.android.shopapp.model.Model;
import com.valrato.android.shopapp.model.ModelEvent;
import com.valrato.android.shopapp.model.ModelListener;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

/**
 * This controller manages the logic for implementing the "Add to cart" button.
 *
 */
public final class AddButtonController implements ModelListener {
    /**
     * Key under which manage stores the controller on the parent view with setTag, so a rebind can
     * find and uninstall the previous one.
     */
    public static final int VIEW_TAG = -1734697229;
    private final InterceptingFrameLayout buttonParent;
    private final TwiceTextView button;
    private final ProgressBar throbber;
    final CartModel cartModel;
    final ShopItem itemToAdd;

    /**
     * updateState checks in the order INVALID, ADDED, ADDING, READY, so an id that is both in the
     * cart and pending shows ADDED.
     */
    enum State {
        INVALID, READY, ADDING, ADDED
    };
    /**
     * Written by updateState and read by updateButtonForState and the tap handler's assertion.
     */
    State state;

    /**
     * @return true if the dispid is valid
     */
    public static boolean validDispId(String dispId) {
        // Null and the empty string fail; any non-empty string passes, so " " counts as valid.
        return dispId != null && dispId.length() > 0;
    }

    private AddButtonController(CartModel cartModel, InterceptingFrameLayout buttonParent, ShopItem itemToAdd) {
        this.itemToAdd = itemToAdd;
        this.buttonParent = buttonParent;
        button = (TwiceTextView) buttonParent.findViewById(R.id.ui_sidepanel_item_details_buy_button);
        throbber = (ProgressBar) buttonParent.findViewById(R.id.ui_sidepanel_item_details_buy_button_throbber);
        // Fails fast if the parent layout lacks either child view, before the controller is
        // registered anywhere.
        if (button == null || throbber == null) {
            throw new NullPointerException();
        }
        this.cartModel = cartModel;
    }

    private void postConstructor() {
        // NOTE: This is outside of the constructor so that the "this" pointer
        // is not handed to cartModel.addListener before construction is done.
        cartModel.addListener(this);
        setupButtonClickEvents();
        updateState(/* allowAnimate= */false);
    }

    /**
     * Detaches from the cart model and the button's tap handling, so a replaced controller stops
     * reacting to events.
     */
    private void uninstall() {
        cartModel.removeListener(this);
        StandardTapHandler.unhandle(button);
    }

    private void setupButtonClickEvents() {
        StandardTapHandler.handle(button, new Runnable() {
            @Override
            public void run() {
                // Taps should only arrive in READY, because updateState makes the parent intercept
                // touches in every other state.
                AppLog.assertTrue(state == State.READY);
                cartModel.addItem(itemToAdd, new CartChangeListener() {
                    @Override
                    public void onRequestedCartChangeResult(CartChangeResult result) {
                        // Re-derives the state when the cart request reports back, whatever the
                        // result.
                        updateState(false);
                    }
                });
                // Refreshes right after requesting the add, so a pending add can show as ADDING
                // before the result callback arrives.
                updateState(true);
            }
        });
    }

    @Override
    public void onModelChange(Model model, ModelEvent event) {
        // Only item count changes from this controller's own cart model trigger a refresh; other
        // models and event types are ignored.
        if (model == cartModel && event.getType() == CartChangedEvent.TYPE_ITEM_COUNT_CHANGED) {
            updateState(false);
        }
    }

    final void updateState(boolean allowAnimate) {
        // A null item is treated like an item with no id, which gives INVALID.
        String dispId = itemToAdd == null ? null : itemToAdd.getItemId();

        // First, update the "state" value.
        if (!validDispId(dispId)) {
            state = State.INVALID;
        } else if (cartModel.isItemInCart(dispId)) {
            state = State.ADDED;
        } else if (cartModel.isAddPending(dispId)) {
            state = State.ADDING;
        } else {
            state = State.READY;
        }

        // Consume touch events while disabled
        buttonParent.setIntercepting(state != State.READY);

        // Then, update the views on the UI thread.
        UIRun.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateButtonForState();
            }
        });
    }

    final void updateButtonForState() {
        switch (state) {
            case INVALID:
                button.setText(button.getResources().getString(R.string.buy_button_item_unavailable));
                break;
            case READY:
                button.setText(button.getResources().getString(R.string.buy_button_item_available));
                break;
            case ADDED:
                button.setText(button.getResources().getString(R.string.buy_button_item_in_cart));
                break;
            // Reached only for ADDING, where the button is hidden anyway.
            default:
                button.setText("");
        }

        // ADDED is drawn at half opacity; every other state is fully opaque.
        ViewHelper.setAlpha(buttonParent, state == State.ADDED ? 0.5f : 1f);

        // In ADDING the spinner takes the button's place; any other state reverses this and
        // reattaches the tap handler.
        if (state == State.ADDING) {
            button.setVisibility(View.GONE);
            throbber.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.VISIBLE);
            setupButtonClickEvents();
            throbber.setVisibility(View.GONE);
        }
    }

    public static void manage(InterceptingFrameLayout buttonParent, ShopItem itemToAdd, CartModel cartModel) {
        // Rebinding is supported; uninstall any existing controller.
        AddButtonController existing = (AddButtonController) buttonParent.getTag(VIEW_TAG);
        // The earlier controller on this view is unregistered first, so two controllers never
        // respond to the same button.
        if (existing != null) {
            existing.uninstall();
        }

        AddButtonController controller = new AddButtonController(cartModel, buttonParent, itemToAdd);

        // postConstructor lets the controller initialize itself, since it needs
        // to add itself as a listener, which hands out its "this" reference
        // and shouldn't happen until the entire object is initialized.
        controller.postConstructor();

        // The tag is stored only after setup has finished, for the next call to manage to find.
        buttonParent.setTag(VIEW_TAG, controller);
    }
}
