/*
 * Shows a price range for a chosen brand and clothing type, using brand and category offers
 * fetched from the backend. doLoadBrandOffers runs when the fragment starts and retries until a
 * request succeeds or the fragment stops; on success it stores the JSON, swaps the loading
 * indicator for the content, and calls updateUI. Taps on the brand or category labels open a
 * chooser dialog filled from that JSON. The choice comes back as a SELL_MODAL_CHOOSER_RESULT
 * event, which the fragment only receives between onResume and onPause, and which stores the value
 * and redraws. The stopped flag, shared by the callbacks, stops retries and UI writes after
 * onStop.
 */
package com.valrato.android.shopapp.ui.sell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.api.request.BrandCategoryOffersRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.ui.EventBus;
import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager;
import com.valrato.android.shopapp.ui.dialogs.TwiceChooserScreen;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.effects.TwicePriceAnimator;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;
import com.valrato.autogen.shopsearch.Values;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class PriceCalculatorSubFragment extends TwiceFragment implements EventBus.EventBusClient {

    protected TwiceTextView priceLow;
    protected TwiceTextView priceHigh;
    protected View supportedMessage;
    protected TwiceTextView unsupportedMessage;

    protected TwiceTextView chosenBrandDisplay;
    protected TwiceTextView chosenCategoryDisplay;

    private String chosenBrand               = null;
    private String chosenCategory            = null;

    /**
     * Set true in onStop and false in onStart; the load, its retries and updateUI all check it so
     * nothing touches the views once the fragment has stopped.
     */
    boolean stopped                          = false;

    /**
     * The running count-up animations, kept so a new price can cancel them before starting its
     * own.
     */
    protected TwicePriceAnimator animatePriceLow  = null;
    protected TwicePriceAnimator animatePriceHigh = null;

    /**
     * Offers JSON from the backend: a "categories" array of names and a "brands" object keyed by
     * brand name, each brand holding "dispName" and "categories" with "lower"/"upper" prices. It
     * stays null until the first successful load.
     */
    protected JsonNode brandsOfferJson;

    /**
     * The retry chain ends as soon as stopped is set, because each retry re-enters here and checks
     * the flag first; onStart starts a new chain.
     */
    protected void doLoadBrandOffers() {
        if(!stopped) {
            // request the accepted brands with their category price offers
            final BrandCategoryOffersRequest request = new BrandCategoryOffersRequest(getTwiceActivity().getBackendManager());
            // Re-entry point handed to the backend manager with the global retry delay, both when
            // the request fails and when it cannot be started.
            final Runnable reRun = new Runnable() {
                @Override public void run () {
                    PriceCalculatorSubFragment.this.doLoadBrandOffers();
                }
            };

            // run the request; if it can't be started, retry later
            if (!request.execute(
                new Runnable() {
                    @Override public void run () {
                        final View myView = getView();
                        //oh well, its done, we can't go back and fix some GUI state
                        if (stopped) {
                            return;
                        }

                        boolean ok = true;

                        if (request.getState() != RequestState.SUCCESS ) {
                            ok = false;
                        }

                        // A failed request is logged and scheduled again; the cached JSON and the
                        // loading indicator are left as they were.
                        if (!ok) {
                            AppLog.error("SellPageLoadAcceptedBrandsAction failed.");
                            getTwiceActivity().getBackendManager().scheduleDelayed(reRun, GlobalContext.getInstance().getRetryDelayMs());
                        }
                        else {
                            brandsOfferJson = request.getCategoryOffers();
                            myView.findViewById(R.id.ui_sell_price_calculator_throbber).setVisibility(View.GONE);
                            myView.findViewById(R.id.ui_sell_price_calculator_post_throbber).setVisibility(View.VISIBLE);
                            updateUI();
                        }
                    }
                }
            )) {
                AppLog.error("failed to spawn SellPageLoadAcceptedBrandsAction");
                getTwiceActivity().getBackendManager().scheduleDelayed(reRun, GlobalContext.getInstance().getRetryDelayMs());
                return;
            }
        }
    }

	@Override
	public int getLayoutId() {
		return R.layout.ui_sell_price_calculator;
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState
	) {
		final View myView = super.onCreateView(
			inflater, container, savedInstanceState
		);

        // Later bundles overwrite earlier ones, so values restored from saved state win over the
        // fragment arguments.
        Bundle[] priority = {
                getArguments(),
                savedInstanceState
        };

        for (Bundle bundle : priority) {
            if (bundle != null) {
                if (bundle.containsKey(BUNDLE_KEY_BRAND)) {
                    chosenBrand = bundle.getString(BUNDLE_KEY_BRAND);
                }
                if (bundle.containsKey(BUNDLE_KEY_CATEGORY)) {
                    chosenCategory = bundle.getString(BUNDLE_KEY_CATEGORY);
                }
            }
        }

        priceLow               = (TwiceTextView) myView.findViewById(R.id.ui_sell_price_calculator_price_low);
        priceHigh              = (TwiceTextView) myView.findViewById(R.id.ui_sell_price_calculator_price_high);
        chosenBrandDisplay     = (TwiceTextView) myView.findViewById(R.id.ui_sell_price_calculator_brand);
        chosenCategoryDisplay  = (TwiceTextView) myView.findViewById(R.id.ui_sell_price_calculator_category);
        unsupportedMessage     = (TwiceTextView) myView.findViewById(R.id.ui_sell_price_calculator_unsupported_message);
        supportedMessage       =                 myView.findViewById(R.id.ui_sell_price_calculator_supported_message);

        // Only these four views are checked; listing them in the message shows which lookup came
        // back null.
        if ( priceLow == null || priceHigh == null
          || chosenBrandDisplay == null || chosenCategoryDisplay == null
        ) {
            throw new NullPointerException(priceLow + " " + priceHigh + " " + chosenBrandDisplay + " " + chosenCategoryDisplay);
        }

        // Both tap handlers build the chooser arguments when tapped, not at setup, so the lists
        // show offers loaded after the view was created.
        StandardTapHandler.handle(myView.findViewById(R.id.ui_sell_price_calculator_category), new Runnable() {
            @Override public void run() {
                TwiceChooserScreen.Arguments arguments = new TwiceChooserScreen.Arguments();
                argumentsPopulateHelperCategory(arguments);

                final Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_arguments", arguments);
                getTwiceActivity().getUIManager().getDialogsManager().requestShow(DialogsManager.DialogType.CHOOSER_SCREEN, bundle);
            }
        });
        StandardTapHandler.handle(myView.findViewById(R.id.ui_sell_price_calculator_brand), new Runnable() {
            @Override public void run() {
                TwiceChooserScreen.Arguments arguments = new TwiceChooserScreen.Arguments();
                argumentsPopulateHelperBrand(arguments);

                final Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_arguments", arguments);
                getTwiceActivity().getUIManager().getDialogsManager().requestShow(DialogsManager.DialogType.CHOOSER_SCREEN, bundle);
            }
        });

        return myView;
	}

    /**
     * Fills the chooser with one entry per name in the "categories" array, for example "dresses"
     * shown as "Dresses", and marks the current choice as selected. If offers are not loaded yet,
     * only the prompt and request id are set.
     */
    final void argumentsPopulateHelperCategory(TwiceChooserScreen.Arguments arguments) {
        arguments.prompt    = getResources().getString(R.string.ui_sell_category_chooser_message);
        // The request id comes back as the first event argument, which is how onEvent tells a
        // category choice from a brand choice.
        arguments.requestId = CHOOSER_REQUEST_TYPE_CATEGORY;

        if (brandsOfferJson != null) {
            Set<String> names = new HashSet<String>();
            ArrayNode categories = (ArrayNode) brandsOfferJson.get("categories");
            for (int i=0; i<categories.size(); i++) {
                String category = categories.get(i).asText();
                Values v = new Values();
                v.setCanName(category);
                v.setDispName(capitalizeFirst(category));
                v.setIsAvailable(true);
                v.setIsSelected(chosenCategory != null && chosenCategory.equals(category));
                arguments.values.add(v);
            }
        }
    }

    /**
     * Uppercases only the first character, in the US locale so the result does not depend on the
     * device language; for example "jeans" becomes "Jeans". Null or empty input returns null.
     */
    private String capitalizeFirst(String s) {
        if (s == null || s.length() <= 0) {
            return null;
        }

        return s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
    }

    /**
     * Adds one chooser entry per key of the "brands" object: the key is the canonical name and its
     * "dispName" is the label.
     */
    final void argumentsPopulateHelperBrand(TwiceChooserScreen.Arguments arguments) {
        arguments.prompt = getResources().getString(R.string.ui_sell_brand_chooser_message);
        arguments.requestId = CHOOSER_REQUEST_TYPE_BRAND;

        if (brandsOfferJson != null) {
            JsonNode brandsJson = brandsOfferJson.get("brands");
            Iterator<String> iterator = brandsJson.fieldNames();
            while(iterator.hasNext()) {
                String name                 = iterator.next();

                Values values               = new Values();
                values.setCanName           (name);
                values.setDispName          (brandsJson.get(name).get("dispName").asText());
                values.setIsAvailable       (true);
                values.setIsSelected        (chosenBrand != null && chosenBrand.equals(name));
                arguments.values.add        (values);
            }
        }
    }


	@Override
	public void onSaveInstanceState(Bundle bundle) {
        // Saved here and read back in onCreateView, where it overrides the arguments.
        bundle.putString(BUNDLE_KEY_CATEGORY, chosenCategory);
        bundle.putString(BUNDLE_KEY_BRAND, chosenBrand);

		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onStart() {
		super.onStart();

		stopped = false;
		// Loading again on every start refreshes the offers and restarts a retry chain that onStop
		// may have ended.
		doLoadBrandOffers();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered only while resumed, so chooser results that arrive while paused are not
		// received.
		getTwiceActivity().getUIManager().getEventBus()
			.registerEventBusClientFor(EventBus.EventType.SELL_MODAL_CHOOSER_RESULT, this);
	}

	@Override
	public void onStop() {
		super.onStop();

        stopped = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        getTwiceActivity().getUIManager().getEventBus()
            .unregisterEventBusClientFor(EventBus.EventType.SELL_MODAL_CHOOSER_RESULT, this);
    }

    /**
     * Redraws the labels, then resets both prices and shows the supported message before choosing
     * a branch, so a result from an earlier choice never remains. Nothing further is shown until
     * brand, category and offers are all present.
     */
    protected void updateUI() {
        if (stopped) { return; }

        String brandDispName;
        // path() gives a missing node instead of null, so an unknown brand falls back to the
        // prompt text.
        if (brandsOfferJson == null || chosenBrand == null || !brandsOfferJson.path("brands").has(chosenBrand)) {
            brandDispName = "Select a brand";
        }
        else {
            brandDispName = brandsOfferJson.path("brands").path(chosenBrand).path("dispName").asText("Error");
        }
        chosenBrandDisplay.setText(brandDispName);

        final String categoryDispName = chosenCategory == null ? "Select a clothing type" : capitalizeFirst(chosenCategory);
        chosenCategoryDisplay.setText(categoryDispName);

        priceLow.setText("$ \u2014");
        priceHigh.setText("$ \u2014");
        unsupportedMessage.setVisibility(View.GONE);
        supportedMessage.setVisibility(View.VISIBLE);

        if (chosenBrand == null || chosenCategory == null || brandsOfferJson == null) {
            return;
        }

        // A missing "upper" reads as 0, which is treated as unsupported. For example, with brand
        // "acme" holding categories {"dresses": {"lower": 12, "upper": 30}}, choosing "dresses"
        // counts up to 12 and 30, while choosing "shoes" shows the unsupported message.
        int priceHigh = brandsOfferJson.path("brands").path(chosenBrand).path("categories").path(chosenCategory).path("upper").asInt(0);

        if (priceHigh == 0) {
            // Fills the {BRAND} and {CATEGORY} placeholders in the string resource, using the
            // brand's display name (or "that Brand" if it has none) and the capitalized category.
            String message = getTwiceActivity().getResources().getString(R.string.ui_sell_unsupported_message).replace(
                "{BRAND}",
                brandsOfferJson.get("brands").path(chosenBrand).path("dispName").asText("that Brand")
            ).replace(
                "{CATEGORY}",
                capitalizeFirst(chosenCategory)
            );
            unsupportedMessage.setText(message);
            unsupportedMessage.setVisibility(View.VISIBLE);
            supportedMessage.setVisibility(View.GONE);
        }
        else {
            int priceLow = brandsOfferJson.path("brands").path(chosenBrand).path("categories").path(chosenCategory).path("lower").asInt(0);
            animatePriceInfo(priceLow, priceHigh);
        }
    }

    /**
     * Cancels any earlier animators first so two animations never write to the same label, then
     * counts each price up from 0, formatting every step with the global price formatter.
     */
    protected void animatePriceInfo(int priceLow, int priceHigh) {
        if (animatePriceLow != null) {
            animatePriceLow.killAnimation();
        }

        if (animatePriceHigh != null) {
            animatePriceHigh.killAnimation();
        }

        animatePriceLow  = new TwicePriceAnimator(0, priceLow,  400, 20);
        animatePriceHigh = new TwicePriceAnimator(0, priceHigh, 400, 20);

        animatePriceLow.animate(new TwicePriceAnimator.AnimationActuator() {
            @Override public void setTextFor(int v) {
                PriceCalculatorSubFragment.this.priceLow.setText(GlobalContext.getInstance().formatPrice(v));
            }
        });

        animatePriceHigh.animate(new TwicePriceAnimator.AnimationActuator() {
            @Override public void setTextFor(int v) {
                PriceCalculatorSubFragment.this.priceHigh.setText(GlobalContext.getInstance().formatPrice(v));
            }
        });
    }

    //
    // EventBus

	@Override
	public void onEvent(EventBus.EventType type, Object... arguments) {
		// Only chooser results with at least a request id and a value are handled.
		if (type != EventBus.EventType.SELL_MODAL_CHOOSER_RESULT ||
        		arguments == null || arguments.length < 2) {
			return;
		}

        final int requestId = (Integer) arguments[0];

        switch (requestId) {
            case CHOOSER_REQUEST_TYPE_BRAND: {
                chosenBrand = (String) arguments[1];
                break;
            }
            case CHOOSER_REQUEST_TYPE_CATEGORY: {
                chosenCategory = (String) arguments[1];
                break;
            }
            // An unknown request id returns before redrawing, leaving both choices unchanged.
            default: return;
        }

        // The redraw is posted to the UI thread because it touches views and the event may be
        // delivered from another thread.
        UIRun.runOnUiThread(new Runnable() {
            @Override public void run() {
                updateUI();
            }
        });
	}


    public static final String BUNDLE_KEY_CATEGORY         = "bundle_category";
    public static final String BUNDLE_KEY_BRAND            = "bundle_brand";

    /**
     * The two ids only need to differ from each other and from other chooser requests; onEvent
     * switches on them.
     */
    public static final int CHOOSER_REQUEST_TYPE_BRAND            = 0x9287E210;
    public static final int CHOOSER_REQUEST_TYPE_CATEGORY         = 0x9287E211;
}
