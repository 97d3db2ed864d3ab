/*
 * Base for calls to the shopping-cart endpoint; subclasses may change the endpoint, body or HTTP
 * method. The handler passes each successful result to handleResponse by submitting a task to the
 * client's executor. The default handleResponse syncs the CartModel given at construction. That
 * model is the client's own cart unless a caller passes in another one.
 */
package com.valrato.android.shopapp.api.request.cart;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.api.request.AjaxCallback;
import com.valrato.android.shopapp.api.request.AjaxRequest;
import com.valrato.android.shopapp.model.CartModel;

import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * Cart request with an empty body; on success the response is handled on the
 * client's executor.
 */
public abstract class CartRequest extends AjaxRequest {
	public final CartModel getCart() {
		return cart;
	}

	private CartModel cart;

	public CartRequest(BackendManager shopClient) {
		// Uses the client's cart model as the cart.
		this(shopClient, shopClient.getCartModel());
	}

	public CartRequest(BackendManager shopClient, CartModel cartModel) {
		super(shopClient);
		cart = cartModel;
	}

	@Override
	protected JSONObject buildBody() {
		return new JSONObject();
	}

	@Override
	protected String getEndpoint() {
		return "ajax/shopping-cart";
	}

	@Override
	protected AjaxCallback createHandler() {
		return new AjaxCallback(this) {

			@Override
			protected void onResult(final JSONObject result) {
				try {
					getAppContext().execute(new Runnable() {
						@Override
						public void run() {
							CartRequest.this.handleResponse(result);
						}
					});
				} catch (RejectedExecutionException e) {
					// If the executor refuses the task, the error is logged and the response is
					// dropped, so the cart is not synced.
					AppLog.dumpThrowable(e);
				}
			}
		};
	}

	/**
	 * The response JSON is not read here, and subclasses override this method to react in other
	 * ways.
	 */
	protected void handleResponse(JSONObject jsonObject) {
		getCart().sync();
	}

}
