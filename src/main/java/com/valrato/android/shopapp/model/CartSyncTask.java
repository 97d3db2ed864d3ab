/*
 * Fetches the cart with a GET CartRequest and applies it to its CartModel, but only while this
 * task is still the model's pendingSync. handleResponse deserializes the JSON into a GetResponse
 * and passes its cart to applyCart; the cart is null if the JSON is missing or fails to parse. It
 * then detaches the task without cancelling it. If a still-current sync ends without success,
 * start's callback calls refresh(true), which resets the cart and schedules a new sync after the
 * retry delay.
 */
package com.valrato.android.shopapp.model;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.request.HttpMethod;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.api.request.cart.CartRequest;
import com.valrato.autogen.cart.Cart;
import com.valrato.autogen.cart.GetResponse;
import com.valrato.autogen.shopsearch.Fabric;
import com.valrato.autogen.shopsearch.Items;
import com.valrato.autogen.shopsearch.Measurements;

import flexjson.JSONDeserializer;

import org.json.JSONObject;

public class CartSyncTask extends CartRequest {

    final CartModel owner;

    public CartSyncTask(CartModel model, BackendManager repository) {
        super(repository, model);
        owner = model;
    }

    /*
     * Returns whether or not we actually started a request.
     */
    public boolean start() {
        // Returns execute's answer, whether the request was issued.
        return this.execute(null, new Runnable() {
            @Override
            public void run() {
                // If this sync is still current and failed, refresh the cart and retry after a delay.
                synchronized (owner) {
                    if (CartSyncTask.this == owner.pendingSync && CartSyncTask.this.getState() != RequestState.SUCCESS) {
                        AppLog.error("CartModel.resync failed, trying again soon. (" + getResponseCode() + ")");
                        owner.refresh(true);
                    }
                }
            }
        });

    }

    @Override
    public void handleResponse(JSONObject jsonObject) {
        // Cheap early exit for a replaced task; it is checked again under the lock below because a
        // newer sync can take over meanwhile.
        if (this != owner.pendingSync) {
            return;
        }

        Cart cart = null;
        try {

            if (jsonObject != null) {
                JSONDeserializer<GetResponse> getCartDeserializer = new JSONDeserializer<GetResponse>();
                // Maps the nested item, measurement and fabric lists to their element types.
                GetResponse response = getCartDeserializer.use(null, GetResponse.class)
                        .use("cart.items.values", Items.class)
                        .use("cart.items.values.measurements.values", Measurements.class)
                        .use("cart.items.values.fabric.values", Fabric.class)
                        .use("unavailableItems.values", Items.class)
                        .deserialize(jsonObject.toString());
                cart = response.getCart();
            }
        } catch (Exception ex) {
            // No cart.
            AppLog.dumpThrowable(ex);
        }

        synchronized (owner) {
            if (this == owner.pendingSync) {
                owner.applyCart(cart);
                // Passing false detaches without cancelling, and the completion callback's
                // identity check then fails, so a handled response never triggers a retry.
                owner.cancelPendingSync(false);
            }
        }
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.METHOD_GET;
    }
}
