/*
 * Loads the user's checkout settings with a GET and folds them into the shared CheckoutDetails.
 * The handler moves its work onto appContext.execute, deserializes the reply into the generated
 * CheckoutSettings type with flexjson, and commits an update marked as coming from the server.
 */
package com.valrato.android.shopapp.api.request;

import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.model.CheckoutDetails;
import com.valrato.android.shopapp.model.UpdateSource;
import com.valrato.android.shopapp.request.HttpMethod;
import com.valrato.autogen.checkout_settings.CheckoutSettings;

import flexjson.JSONDeserializer;

import org.json.JSONObject;

public class CheckoutSettingsRequest extends AjaxRequest
{
  public CheckoutSettingsRequest(BackendManager appContext)
  {
    super(appContext);
  }

  @Override
  protected JSONObject buildBody() {
    return null;
  }

  @Override
  protected String getEndpoint()
  {
    return "ajax/user/checkout-settings";
  }

  @Override
  protected AjaxCallback createHandler()
  {
    return new AjaxCallback(this) {
      @Override
      protected void onResult(final JSONObject jsonCheckoutSettings)
      {
        // Deserialization and the commit are handed to appContext.execute instead of running
        // inside the callback itself.
        appContext.execute(new Runnable() {
          @Override
          public void run() {
            CheckoutSettings details = null;
            // A null result leaves details null, and that null is still passed to createUpdateFrom
            // below.
            if (jsonCheckoutSettings != null) {
              // use(null, CheckoutSettings.class) sets the root type flexjson builds from the JSON
              // string.
              details = new JSONDeserializer<CheckoutSettings>().use(null, CheckoutSettings.class).
                deserialize(jsonCheckoutSettings.toString());
            }
            CheckoutDetails checkoutDetails = appContext.getCheckoutDetailsFor(false);
            // The update is built and committed under the details object's monitor, so code
            // synchronizing on the same object never sees a partial update.
            synchronized (checkoutDetails) {
              checkoutDetails.createUpdateFrom(UpdateSource.SERVER, details).commit();
            }
          }
        });
      }
    };
  }

  @Override
  public HttpMethod getHttpMethod() {
    return HttpMethod.METHOD_GET;
  }
}
