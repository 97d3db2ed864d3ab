package com.valrato.android.shopapp.ui.sidepanel;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nineoldandroids.view.ViewHelper;
import com.valrato.android.R;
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

// This class manages the remove button of a cart row in the sidepanel.
public final class RemoveButtonController implements ModelListener {
    // Key under which the controller is stored as a tag on the managed layout, so that
    // a previous controller can be torn down when the layout is re-used.
    public static final int VIEW_TAG = -1734697230;
    final CartModel cartModel;
    // item to remove or invalid if there's no item.
    final ShopItem itemToRemove;
    private final LinearLayout buttonParent;
    private final TwiceTextView button;
    private final ProgressBar throbber;
    private final View itemDetailsView;
    private final View totalView;
    State state;
    // Set by uninstall: the row shows another item now, so late results leave it alone.
    private boolean uninstalled = false;

    // Possible states of the button click handler.
    enum State {
        INVALID, ADDED, CHANGING, REMOVED
    }

    public static boolean validDispId(String sid) {
        return sid != null && sid.length() > 0;
    }

    /**
     * Throws NullPointerException if the row lacks the action button or throbber. btn must already
     * have a ViewGroup parent, because the details view is looked up through it.
     */
    private RemoveButtonController(CartModel cartModel, LinearLayout btn, ShopItem itemToRemove) {
        this.itemToRemove = itemToRemove;
        this.buttonParent = btn;

        button = (TwiceTextView) btn
                .findViewById(R.id.ui_sidepanel_cart_list_view_row_action_button);
        throbber = (ProgressBar) btn
                .findViewById(R.id.ui_sidepanel_cart_list_view_row_action_throbber);
        if (button == null || throbber == null) {
            throw new NullPointerException();
        }
        itemDetailsView = ((ViewGroup) btn.getParent()).findViewById(
                R.id.ui_sidepanel_cart_list_view_row_details);
        totalView = btn.findViewById(R.id.ui_sidepanel_cart_list_view_row_action_cost);
        // no post constructor code should be called. that should be performed
        // on the manage() static method.

        this.cartModel = cartModel;
    }

    // Registers with the model and sets up the views after construction.
    private void postConstructor() {
        // Registering before the first updateState means a cart change that lands between the two
        // still triggers a refresh.
        cartModel.addListener(this);
        setupButtonClickEvents();
        updateState(false /* not sync */);
    }

    // tear-down function for a controller previously attached to the layout.
    private void uninstall() {
        // Without this the model would keep a reference to the controller and keep driving the
        // re-used row.
        cartModel.removeListener(this);
        uninstalled = true;
        final View clickView = (View) button.getParent();
        StandardTapHandler.unhandle(clickView);
    }

    private void setupButtonClickEvents() {
        final View clickView = (View) button.getParent();
        // Clear any existing click handlers to allow this method to be
        // called multiple times.
        StandardTapHandler.unhandle(clickView);
        StandardTapHandler.handle(clickView,
                new Runnable() {
                    @Override
                    public void run() {
                        // Taps while a request is in flight, or for an item with no usable id, do
                        // nothing, so no duplicate add or remove is sent.
                        if (state == State.CHANGING
                                || state == State.INVALID) {
                            return;
                        }
                        if (state == State.ADDED) {
                            cartModel.removeItem(itemToRemove,
                                    new CartChangeListener() {
                                        @Override
                                        public void onRequestedCartChangeResult(CartChangeResult r) {
                                            // The result is ignored; the state is
                                            // re-read from the model.
                                            updateState(false /* not sync */);
                                        }
                                    });
                        } else if (state == State.REMOVED) {
                            cartModel.addItem(itemToRemove, new CartChangeListener() {
                                        @Override
                                        public void onRequestedCartChangeResult(CartChangeResult r) {
                                            // see comment above.
                                            updateState(false /* not sync */);
                                        }
                                    });
                        }
                        // If we start the request, put the views into a disabled
                        // state.
                        updateState(true /* sync */);
                    }
                });
    }

    // callback from model.
    @Override
    public void onModelChange(Model m, ModelEvent ev) {
        // for an event to be interesting, it has to come from the
        // cartModel and be a cart changed event.
        if (m == cartModel) {
            if (ev.getType() == CartChangedEvent.TYPE_ITEM_COUNT_CHANGED) {
                updateState(false /* not sync */);
            }
        }
    }

    // this function must be called on all changes to the model or UI state
    // that affect the button.
    final void updateState(boolean sync) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
        }
        final String itemId =
                (itemToRemove == null ? null : itemToRemove.getItemId());
        // A null or empty item id makes the row INVALID, and INVALID ignores taps.
        final boolean validId = validDispId(itemId);

        if (!validId) {
            state = State.INVALID;
        } else if (cartModel.isItemInCart(itemId)) {
            state = State.ADDED;
        } else if (!cartModel.isAddPending(itemId) &&
                !cartModel.isRemovePending(itemId)) {
            state = State.REMOVED;
        } else {
            state = State.CHANGING;
        }

        // update views.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (!uninstalled) updateButtonForState();
            }
        };

        UIRun.runOnUiThread(r);
    }

    final void updateButtonForState() {
        switch (state) {
            case INVALID:
                button.setText(button.getResources().getString(R.string.cart_button_item_unavailable));
                ViewHelper.setAlpha(totalView, 0.25f);
                ViewHelper.setAlpha(itemDetailsView, 0.25f);
                break;
            case ADDED:
                button.setText(button.getResources().getString(R.string.cart_button_item_in_cart));
                ViewHelper.setAlpha(itemDetailsView, 1.0f);
                ViewHelper.setAlpha(totalView, 1.0f);
                break;
            case REMOVED:
                // Update views.
                ViewHelper.setAlpha(itemDetailsView, 0.25f);
                ViewHelper.setAlpha(totalView, 0.25f);
                button.setText(button.getResources().getString(R.string.cart_button_item_available));
                break;
            // Only CHANGING reaches here. The text is cleared and the views stay fully opaque
            // while the throbber shows.
            default:
                ViewHelper.setAlpha(itemDetailsView, 1.0f);
                ViewHelper.setAlpha(totalView, 1.0f);
                button.setText("");
                break;
        }

        if (state == State.CHANGING) {
            button.setVisibility(View.GONE);
            throbber.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.VISIBLE);
            // Re-installed whenever the button becomes visible. setupButtonClickEvents unhandles
            // first, so repeated calls do not stack handlers.
            setupButtonClickEvents();
            throbber.setVisibility(View.GONE);
        }
    }

    /**
     * Given a layout view with embedded views containing a button and a throbber,
     * manages the behavior of the button and automatically transitions the view states
     * between the two.
     *
     * @param btn a layout view that has been inflated from
     *            ui_sidepanel_cart_list_view_row
     * @param itemToRemove a shop item associated with this cart item. if the
     *                     item is invalid, the user is not allowed to add
     *                     the item.
     * @param cartModel a model containing the state of the cart.
     */
    public static void manage(LinearLayout btn, ShopItem itemToRemove, CartModel cartModel) {
        // A re-used row may still carry the controller of an earlier item. That controller is torn
        // down first so its model listener stops rewriting views that now show another item.
        final RemoveButtonController previousController =
                ((RemoveButtonController) btn.getTag(VIEW_TAG));
        if (previousController != null) {
            previousController.uninstall();
        }

        final RemoveButtonController newController =
                new RemoveButtonController(cartModel, btn, itemToRemove);
        newController.postConstructor();

        // The tag is stored only after setup succeeds, so a constructor that throws leaves no
        // controller on the row.
        btn.setTag(VIEW_TAG, newController);
    }
}
