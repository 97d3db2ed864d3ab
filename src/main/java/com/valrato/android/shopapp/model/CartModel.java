package com.valrato.android.shopapp.model;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.api.request.cart.AddCartItemRequest;
import com.valrato.android.shopapp.api.request.cart.CartRequest;
import com.valrato.android.shopapp.api.request.cart.RemoveCartItemRequest;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.autogen.cart.Cart;
import com.valrato.autogen.shopsearch.Items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Local mirror of the server cart. Pending sets and sync state change under this object's lock,
 * and at most one CartSyncTask is current, held in pendingSync.
 */
public class CartModel extends Model {
    /**
     * null means no cart is known, and -1 means cleared, which is always in the past. Any other
     * value is a local millisecond time.
     */
    protected Long expiration; // Local time at which the cart expires.
    protected List<Items> items;

    protected Set<String> cartItemIds;
    protected Set<String> pendingAddIds;
    protected Set<String> pendingRemoveIds;

    CartSyncTask pendingSync = null;

    // If two versions are equal, then the cart hasn't changed since the last time you checked.
    public int version = 0;

    // -------------------------------------------
    // BEGIN Free Now Methods
    // -------------------------------------------

    public List<Items> getItems() {
        // Throw out the cart if we know it has expired, just to be safe.
        return (items != null && !isExpired()) ? Collections.unmodifiableList(items) : null;
    }

    public boolean isStale() {
        // True before the first response, after clearCart, and once the expiration passes.
        return  items == null || isExpired();
    }

    public int getItemCount() {
        // Pending removals are subtracted at once, but pending adds count only after a sync.
        // Removals are only queued for ids in cartItemIds.
        return cartItemIds.size() - pendingRemoveIds.size();
    }

    public boolean isEmptyCart() {
        // A null expiration reads as empty (new model or null-cart response). A cleared cart, with
        // expiration -1 and null items, does not.
        return (items != null && items.size() == 0) || expiration == null;
    }

    public boolean isExpired() {
        return (expiration != null && System.currentTimeMillis() >= expiration);
    }

    public Long getExpiration() {
        return expiration;
    }

    public boolean isItemInCart(String itemId) {
        return cartItemIds.contains(itemId) && !pendingRemoveIds.contains(itemId);
    }

    /**
     * New sets replace the old ones, so a request callback still holding an old pending set no
     * longer affects the counts.
     */
    private synchronized void reset() {
        items = null;
        cartItemIds = new HashSet<String>();
        expiration = null;
        cancelSync();
        pendingAddIds = new HashSet<String>();
        pendingRemoveIds = new HashSet<String>();
    }

    // -------------------------------------------
    // END Free Now Methods
    // BEGIN UI Callable Methods
    // -------------------------------------------

    public void addItem(ShopItem item, final CartChangeListener listener) {
        // A null item still reaches performChange, which reports FAILED.
        if (item != null) {
            repository.getCheckoutTracker().onItemAddedToCart(item);
        }

        final String itemId = item == null ? null : item.getItemId();
        final AddCartItemRequest request = new AddCartItemRequest(repository, this, itemId);

        performChange(itemId, listener, request, pendingAddIds, true);
    }

    public void removeItem(ShopItem item, final CartChangeListener listener) {
        if (item != null) {
            repository.getCheckoutTracker().onItemRemovedFromCart(item);
        }

        final String itemId = item == null ? null : item.getItemId();
        final RemoveCartItemRequest request = new RemoveCartItemRequest(repository, this, itemId);

        performChange(itemId, listener, request, pendingRemoveIds, false);
    }

    private synchronized void performChange(final String itemId, final CartChangeListener listener, final CartRequest request, final Set<String> pendingSet, boolean add) {
        // A local change supersedes any sync in progress.
        cancelSync();

        // Validate the request, perform any UI sugar.
        CartChangeResult result = null;
        // Checks run in order: a repeat request for an id already pending reports IN_PROGRESS
        // before any other check.
        if (pendingSet.contains(itemId)) {
            result = CartChangeResult.IN_PROGRESS;
        } else if (itemId == null || itemId.length() == 0) {
            result = CartChangeResult.FAILED;
        } else if (isItemInCart(itemId) == add) {
            result = CartChangeResult.REDUNDANT;
        }

        // If we did any validation and have an answer, run with it immediately.
        if (result != null) {
            if (listener != null) {
                listener.onRequestedCartChangeResult(result);
            }
        } else {
            // Actually perform the change.
            pendingSet.add(itemId);
            // execute returns false when the request was not issued. With no listener there is no
            // callback, so the id stays pending until applyCart or reset replaces the sets.
            boolean parallel = request.execute(null, listener == null ? null : new Runnable() {@Override public void run() {
                if (request.getState() == RequestState.SUCCESS) {
                    listener.onRequestedCartChangeResult(CartChangeResult.SUCCESS);
                } else {
                    // The request failed.
                    pendingSet.remove(itemId);
                    listener.onRequestedCartChangeResult(CartChangeResult.FAILED);
                    repository.sendMessage(request.getErrorMessage());
                    notifyListeners(new CartChangedEvent(CartModel.this, CartChangedEvent.TYPE_ITEM_COUNT_CHANGED));
                }
            }});

            // Propagate a failed request. Successful requests notify as soon as they complete.
            if (!parallel) {
                // Removing the id lets the same change be requested again.
                pendingSet.remove(itemId);
                if (listener != null) listener.onRequestedCartChangeResult(CartChangeResult.FAILED);
            } else if (parallel && !add) {
                // If we remove, immediately strike the item from the display. If we add, we wait until we get a result.
                notifyListeners(new CartChangedEvent(this, CartChangedEvent.TYPE_ITEM_COUNT_CHANGED));
            }
        }
    }

    public void refresh(boolean withDelay) {
        // Resets and cancels the sync before notifying, so listeners see an empty, stale cart.
        reset();
        notifyListeners(new CartChangedEvent(this, CartChangedEvent.TYPE_ITEM_COUNT_CHANGED));
        notifyListeners(new CartChangedEvent(this, CartChangedEvent.TYPE_EXPIRATION_CHANGED));

        if (withDelay) {
            // The delayed sync cancels any sync started in the meantime.
            repository.scheduleDelayed(new Runnable() {
                @Override
                public void run() {
                    CartModel.this.sync();
                }
            }, GlobalContext.getInstance().getRetryDelayMs());
        } else {
            sync();
        }
    }

    // -------------------------------------------
    // BEGIN Internal methods
    // -------------------------------------------

    /*
     * Applies the cart response to the model.
     */
    protected synchronized void applyCart(Cart cart) {
        // updateFromCart swaps in a new id set, so these references keep the prior state for
        // comparison.
        final Long oldExpirationTime = expiration;
        final Set<String> oldCartItems = cartItemIds;

        final boolean wasStale = isStale();
        updateFromCart(cart);
        // Incremented on every applied response, even one that changed nothing.
        ++version;

        // Only bother notifying listeners of these events if we actually changed relevant state.
        if ((oldExpirationTime == null ? expiration != null : !oldExpirationTime.equals(expiration))) {
            notifyListeners(new CartChangedEvent(this, CartChangedEvent.TYPE_EXPIRATION_CHANGED));
        }

        if (wasStale != isStale() || !oldCartItems.equals(cartItemIds)) {
            notifyListeners(new CartChangedEvent(this, CartChangedEvent.TYPE_ITEM_COUNT_CHANGED));
        }

        // FULL_UPDATE always fires, and fires last.
        notifyListeners(new CartChangedEvent(this, CartChangedEvent.TYPE_FULL_UPDATE));
    }

    /**
     * Updates this Model from the provided Cart object; without copying.
     */
    private void updateFromCart(Cart cart) {
        // Any server response discards all pending adds and removes.
        pendingAddIds = new HashSet<String>();
        pendingRemoveIds = new HashSet<String>();

        if (cart == null) {
            // No cart at all, so treat it as empty.
            items = new ArrayList<Items>();
            cartItemIds = new HashSet<String>();
            expiration = null;

        } else if (cart.getStatus().equals("expired")) {
            clearCart();
        } else {
            long timeRemaining = -1;
            try {
                // We want to track the remaining time, so just use the network's instant timestamps.
                long whenExpires = GlobalContext.parseTimestamp(cart.getExpirationDt());
                long rightNow = GlobalContext.parseTimestamp(cart.getNowDt());
                long cartLifetime = rightNow + 0;
                // Only the gap between the two server timestamps is used, so the device clock's
                // offset does not matter. Server now 10:00:00 and expiry 10:15:00 give 900000 ms,
                // added to currentTimeMillis.
                timeRemaining = whenExpires - cartLifetime;
            } catch (Exception ex) {
                // Either way, we'll count the cart as expired.
                AppLog.error("Unable to parse timestamp from Acme Server!");
                AppLog.dumpThrowable(ex);
            }

            // Update our cart contents.
            if (timeRemaining <= 0) {
                clearCart();
            } else {
                expiration = System.currentTimeMillis() + timeRemaining;
                items = cart.getItems();
                cartItemIds = new HashSet<String>();
                for (Items i : items) {
                    cartItemIds.add(i.getId());
                }
            }
        }
    }

    private void clearCart() {
        items = null;
        cartItemIds = new HashSet<String>();
        // -1 is always before now, so isExpired and isStale become true and isEmptyCart false.
        expiration = -1L;
    }

    // -------------------------------------------
    // END Internal methods
    // BEGIN Per-Item Version Tracking Methods
    // -------------------------------------------

    public boolean isAddPending(String itemId) {
        return pendingAddIds.contains(itemId);
    }

    public boolean isRemovePending(String itemId) {
        return pendingRemoveIds.contains(itemId);
    }

    // -------------------------------------------
    // END Per-Item Version Tracking Methods
    // BEGIN Network Syncing Methods
    // -------------------------------------------

    BackendManager repository;

    /**
     * reset creates the sets that every getter reads.
     */
    public CartModel(BackendManager repository, PersistentSettings context) {
        super(context);
        this.repository = repository;
        reset();
    }

    private void cancelSync() {
        cancelPendingSync(true);
    }

    /**
     * With false, the task is only forgotten, not cancelled; a finished task passes false after
     * applying its cart.
     */
    void cancelPendingSync(boolean cancel) {
        if (pendingSync != null) {
            if (cancel) {
                pendingSync.cancel();
            }
            pendingSync = null;
        }
    }

    /**
     * Immediately syncs with the server, cancelling any sync already in progress.
     * @return whether the request was issued.
     */
    public boolean sync() {
        return startSync(true);
    }

    /**
     * Syncs with the server. Unless forced, a sync already in place is kept.
     * @return whether the sync request was issued, or for a kept sync, whether it has left its initial state.
     */
    public synchronized boolean startSync(boolean immediatelyTryAgain) {
        // Keep the existing sync, if any, unless forced.
        if (!immediatelyTryAgain && pendingSync != null) {
            // The existing sync counts as issued once it has left INIT.
            return pendingSync.getState() != RequestState.INIT;
        }

        // Cancel any earlier cart fetch that may still be pending.
        cancelSync();

        // Start a new fetch.
        pendingSync = new CartSyncTask(this, repository);
        // pendingSync is assigned before start, so the new task sees itself as current when its
        // response arrives.
        return pendingSync.start();
    }
}
