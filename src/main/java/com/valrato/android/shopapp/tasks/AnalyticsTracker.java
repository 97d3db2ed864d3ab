/*
 * Sends app lifecycle, account, purchase and catalog events to Localytics, the Facebook app events
 * logger and the backend's device session and track event requests. startApp and stopApp bracket
 * the app's life and beginSession and endSession a session within it, tracked by two flags:
 * startApp comes first, beginSession asserts the app is active, and stopApp ends any open session.
 * Event methods wrap each destination in its own try block, so one failing call is logged and the
 * others still run. Backend events are JSON objects whose arrays hold colon-separated entries.
 */
package com.valrato.android.shopapp.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AppEventsConstants;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.valrato.android.common.util.QueryEncoder;
import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.image.PhotoPrefs;
import com.valrato.android.shopapp.image.PhotoSizeType;
import com.valrato.android.shopapp.model.AccountModel;
import com.valrato.android.shopapp.request.AjaxGateway;
import com.valrato.android.shopapp.request.CookieRequest;
import com.valrato.android.shopapp.api.request.AjaxRequest;
import com.valrato.android.shopapp.api.request.DeviceSessionRequest;
import com.valrato.android.shopapp.api.request.TrackEventRequest;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.ui.shop.StoreItemPhotoAngle;
import com.localytics.android.LocalyticsSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All the analytics and tracking that we do
 */
public class AnalyticsTracker extends CheckoutTracker {

    final protected Context context;
    /**
     * Opened in startApp, closed in endSession and stopApp.
     */
    final protected LocalyticsSession localytics;
    final protected AppEventsLogger facebookLogger;
    /**
     * Gateway built in the constructor with its own query encoder; returned by getGateway.
     */
    protected final CookieRequest gateway;
    protected final BackendManager shopState;

    public AnalyticsTracker(BackendManager shopStateIn, Context appContext) {
        super(shopStateIn, appContext);

        this.context = appContext;
        this.shopState = shopStateIn;

        localytics = new LocalyticsSession(appContext);
        facebookLogger = AppEventsLogger.newLogger(appContext);
        // The anonymous subclass swaps in a QueryEncoder built with true and false, used when
        // AjaxGateway turns JSON into a GET or DELETE query string; the device UUID becomes its
        // dispID header.
        gateway = new AjaxGateway(GlobalContext.getInstance().getBaseUrl(), shopStateIn.getSessionStore(), new com.androidquery.AQuery(appContext),  shopStateIn, shopStateIn.getDeviceUuid()) {
            QueryEncoder queryEncoder = new QueryEncoder(true, false);

            @Override
            public QueryEncoder getQueryEncoder() {
                return queryEncoder;
            }
        };
    }

    /**
     * Set by a successful startApp and cleared by stopApp; each of them asserts the opposite prior
     * value.
     */
    private boolean appActive = false;
    /**
     * Stops beginSession from starting twice, makes endSession a no-op once ended, and blocks
     * purchase reports while false.
     */
    private boolean sessionActive = false;


    @Override
    public boolean startApp() {
        AppLog.assertTrue(appActive == false);
        try {
            // Any failure here skips setting appActive, so the method returns false and the app
            // stays inactive.
            localytics.open();
            localytics.upload();

            AppEventsLogger.activateApp(context);

            // The first-boot device session is sent before appActive is set, so its failure also
            // leaves the app inactive.
            if (shopState.getAppState().isFirstBoot()) {
                JSONObject analyticsArgs = new JSONObject();
                JSONArray v = new JSONArray();
                v.put("i:f:1");
                analyticsArgs.put("v", v);
                new com.valrato.android.shopapp.api.request.DeviceSessionRequest(shopState, analyticsArgs, false).execute(null);
            }

            appActive = true;
        } catch (Throwable t) {
            AppLog.dumpThrowable(t);
        }
        return appActive;
    }

    @Override
    public void stopApp() {
        AppLog.assertTrue(appActive == true);
        try {
            // An open session is ended before Localytics uploads and closes; if a step throws,
            // appActive stays true.
            endSession();
            localytics.upload();
            localytics.close();
            AppEventsLogger.onContextStop();
            appActive = false;
        } catch (Throwable t) {
            AppLog.dumpThrowable(t);
        }
    }

    @Override
    public void onAdvertiserIdLoaded() {
        // The advertiser id is tagged only while the BackendManager is not yet started; otherwise
        // an error is logged and nothing is tagged.
        if (shopState.isStarted()) {
            AppLog.error("AAID not loaded in onAndroidAdvertiserIdLoadAttemptFinished()?");
        } else {
            Map<String, String> hash = new HashMap<String, String>();
            hash.put("dispID", shopState.getDeviceUuid());
            hash.put("google_advertiser_id", shopState.getAdvertisingId());
            localytics.tagEvent("gaid_available", hash);
        }
    }

    @Override
    public boolean beginSession() {
        AppLog.assertTrue(appActive);
        // A repeated call logs and returns true without sending the events again.
        if (sessionActive) {
            AppLog.error("beginSession() called, but sessionActive==true?");
            return sessionActive;
        }
        try {
            Map<String, String> hash = new HashMap<String, String>();
            hash.put("dispID", shopState.getDeviceUuid());

            localytics.tagEvent("open_application", hash);
            facebookLogger.logEvent("Session Started");

            JSONObject analyticsArgs = new JSONObject();
            JSONArray v = new JSONArray();
            v.put("s:f:1");
            analyticsArgs.put("v", v);
            new com.valrato.android.shopapp.api.request.DeviceSessionRequest(shopState, analyticsArgs).execute(null);

            // Set only after all three events are sent; after an exception it stays false, so a
            // later call tries again.
            sessionActive = true;
            return sessionActive;
        } catch (Throwable t) {
            AppLog.dumpThrowable(t);
            return sessionActive;
        }
    }

    @Override
    public void endSession() {
        // It is normal for this session to have been ended already
        if (sessionActive) {
            // Cleared before the calls, so a failure in them still leaves the session ended.
            sessionActive = false;
            try {
                localytics.close();
                localytics.upload();
                facebookLogger.logEvent("Session Ended");
            } catch (Throwable t) {
                AppLog.dumpThrowable(t);
            }
        }
    }

    /**
     * Localytics, a track event and a device session are each tried separately, so one failure
     * does not block the others.
     */
    @Override
    public void onAccountCreated(String email) {
        try {
            Map<String, String> hash = new HashMap<String, String>();
            hash.put("email", email);
            localytics.tagEvent("created_account", hash);
        } catch (Exception e) {
            AppLog.dumpThrowable(e);
        }

        try {
            Map<String, String> prop = new HashMap<String, String>();
            prop.put("email", email);
            (new TrackEventRequest(shopState, email, "created_account", prop)).execute(null);
        } catch (Exception e) {
            AppLog.dumpThrowable(e);
        }

        try {
            JSONObject a = new JSONObject();
            JSONArray v = new JSONArray();
            v.put("register:f:1");
            a.put("v", v);
            JSONArray i = new JSONArray();
            // The email is encoded and hashed with sha256Base64 before being sent under the es2:
            // prefix.
            i.put("es2:" + AccountModel.sha256Base64(StringUtils.encode(email)));
            a.put("i", i);
            new com.valrato.android.shopapp.api.request.DeviceSessionRequest(shopState, a, false).execute(null);
        } catch (Exception e) {
            AppLog.dumpThrowable(e);
        }

    }

    @Override
    public void onSignedIn(String email) {
        try {
            Map<String, String> prop = new HashMap<String, String>();
            prop.put("email", email);
            (new TrackEventRequest(shopState, email, "signed_in", prop)).execute(null);
        } catch (Exception e) {
            AppLog.dumpThrowable(e);
        }
    }

    /**
     * Search text is not tracked.
     */
    @Override
    public void onSearchEntered(String searchString) {

    }

    @Override
    public void onPurchaseCompleted(int itemCount, int purchasePriceInCents, String orderId, String email, boolean isRepeat, List<Integer> catalogNumbers) {
        // Outside an active session the purchase is logged as an error and none of the four
        // reports is sent.
        if (!sessionActive) {
            AppLog.error("onSuccessfulPurchase() called but sessionActive==false");
        } else {
            try {
                Map<String, String> hash = new HashMap<String, String>();
                hash.put("dispID", shopState.getDeviceUuid());
                hash.put("item_count", Integer.toString(itemCount));
                hash.put("total_price", Integer.toString(purchasePriceInCents));
                hash.put("order_id", orderId);
                localytics.tagEvent("order_completed", hash);
            } catch (Exception e) {
                AppLog.dumpThrowable(e);
            }

            try {
                Bundle parameters = new Bundle();
                parameters.putString("fb_currency", "USD");
                parameters.putString("fb_content_id", orderId);
                parameters.putString("fb_num_items", Integer.toString(itemCount));

                // Example: 1999 cents is logged as a purchase value of 19.99 with USD as currency.
                facebookLogger.logEvent(
                        AppEventsConstants.EVENT_NAME_PURCHASED,
                        ((double) purchasePriceInCents) / 100.0,
                        parameters);
            } catch (Exception e) {
                AppLog.dumpThrowable(e);
            }

            try {
                JSONObject a = new JSONObject();
                JSONArray v = new JSONArray();
                // Example: 1999 cents and order 42 give the entries r:19.99 and orderId:s:42.
                v.put("r:" + Double.toString(((double) purchasePriceInCents) / 100.0));
                v.put("orderId:s:" + orderId);
                v.put("user:" + (isRepeat ? "Repeat" : "New"));
                a.put("v", v);
                JSONArray purch = new JSONArray();
                // Each catalog number becomes an entry such as 7:p; a null list throws, is logged,
                // and skips only this request.
                for (Integer id : catalogNumbers) {
                    purch.put(id + ":p");
                }
                a.put("a", purch);
                (new com.valrato.android.shopapp.api.request.DeviceSessionRequest(shopState, a)).execute(null);
            } catch (Exception e) {
                AppLog.dumpThrowable(e);
            }

            try {
                Map<String, String> prop = new HashMap<String, String>();
                prop.put("dispID", shopState.getDeviceUuid());
                prop.put("item_count", Integer.toString(itemCount));
                prop.put("total_price", Integer.toString(purchasePriceInCents));
                prop.put("order_id", orderId);

                AjaxRequest orderCompletedRequest = new TrackEventRequest(shopState, email, "order_completed", prop);
                orderCompletedRequest.execute(null);
            } catch (Exception e) {
                AppLog.dumpThrowable(e);
            }
        }

    }

    @Override
    public void onItemViewed(ShopItem item) {
        // These lookups are outside any try block, so a failure here leaves the method before
        // anything is sent.
        String externalId = item.getItemId();
        String price = Double.toString(((double) item.getPrice()) / 100.0);
        try {
            Map<String, String> hash = new HashMap<String, String>();
            hash.put("price", price);
            hash.put("item_disp_id", externalId);
            localytics.tagEvent("view_item_details", hash);
        } catch (Exception e) {
            AppLog.dumpThrowable(e);
        }

        try {

            // Example: item A1 with brand Lux, name Lamp and price 2500 gives
            // A1:v:brand:s:::Lux:::t:s:::Lamp:::i:s::: followed by the W400 front photo URL and
            // :::p:f:::25.0:::.
            StringBuilder pas = new StringBuilder();
            pas.append(externalId).append(":v:");

            pas.append("brand:s:::");
            // A missing brand or display name becomes UNKNOWN; the name falls back to the generic
            // name, then to UNKNOWN.
            if (item.getBrand() != null && item.getBrand().getDispName() != null) {
                pas.append(item.getBrand().getDispName());
            } else {
                pas.append("UNKNOWN");
            }

            pas.append(":::t:s:::");
            if (item.getName() != null) {
                pas.append(item.getName());
            } else if (item.getGenericName() != null) {
                pas.append(item.getGenericName());
            } else {
                pas.append("UNKNOWN");
            }

            pas.append(":::i:s:::");
            pas.append(PhotoPrefs.getPhotoUrlForSuffix(PhotoPrefs.getPhotoKeyFor(PhotoSizeType.W400, item.getPhotoSetID(), StoreItemPhotoAngle.FRONT, "")).toString());

            pas.append(":::p:f:::").append(price).append(":::");

            JSONObject a = new JSONObject();
            a.put("pas", pas.toString());

            (new DeviceSessionRequest(shopState, a)).execute(null);
        } catch (Exception e) {
            AppLog.dumpThrowable(e);
        }
    }

    @Override
    public void onItemAddedToCart(ShopItem item) {
        String externalId = item.getItemId();
        int price = item.getPrice();
        try {
            Map<String, String> hash = new HashMap<String, String>();
            hash.put("price", Double.toString(((double) price) / 100.0));
            hash.put("item_disp_id", externalId);
            localytics.tagEvent("added_item_to_cart", hash);
        } catch (Exception e) {
            AppLog.dumpThrowable(e);
        }

        try {
            JSONObject a = new JSONObject();
            JSONArray aInner = new JSONArray();
            // An addition is sent as the item id with the suffix :c; onItemRemovedFromCart uses
            // :-c.
            aInner.put(externalId + ":c");
            a.put("a", aInner);
            (new DeviceSessionRequest(shopState, a)).execute(null);
        } catch (Exception e) {
            AppLog.dumpThrowable(e);
        }
    }

    @Override
    public void onItemRemovedFromCart(ShopItem item) {
        String externalId = item.getItemId();
        try {
            JSONObject a = new JSONObject();
            JSONArray aInner = new JSONArray();
            aInner.put(externalId + ":-c");
            a.put("a", aInner);
            (new DeviceSessionRequest(shopState, a)).execute(null);
        } catch (Exception e) {
            AppLog.dumpThrowable(e);
        }
    }

    @Override
    public void onCategoryViewed(String categoryName) {
        // The name is encoded before it follows the viewCategory:s: prefix.
        String encodedName = StringUtils.encode(categoryName);

        try {
            JSONObject a = new JSONObject();
            JSONArray v = new JSONArray();
            v.put("viewCategory:s:" + encodedName);
            a.put("v", v);
            (new DeviceSessionRequest(shopState, a)).execute(null);
        } catch (Exception e) {
            AppLog.dumpThrowable(e);
        }
    }

    @Override
    public CookieRequest getGateway() {
        return gateway;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Activity results reach the Facebook session only when an active one exists.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
