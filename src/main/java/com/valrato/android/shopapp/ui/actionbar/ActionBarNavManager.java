/*
 * Loads navigation targets from the "action_bar_system.json" asset into maps keyed by name and by
 * deep-link name, and tracks the current target. requestNavigateTo hands "applink" targets to the
 * UI manager and makes any other target current. Changing the current target updates the requested
 * screen orientation, broadcasts ACTION_BAR_TARGET_CHANGE and selects the target's shop search.
 * Deep-link names are trimmed and lowercased with Locale.US both when loaded and when looked up,
 * so they match regardless of case. Each target's "deprecated_shop_page" integer maps old page
 * indexes to target names.
 */
package com.valrato.android.shopapp.ui.actionbar;

import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.TwiceActivity;
import com.valrato.android.shopapp.ui.EventBus;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActionBarNavManager {

    /**
     * Set directly by the constructor, without any broadcast; onResume broadcasts it.
     */
    protected ActionBarTarget currentLocation = null;

    protected TwiceActivity twiceActivity;

    protected JsonNode actionBarSystemJson;
    JsonNode getActionBarSystemJson() { return actionBarSystemJson; }

    protected Map<String, ActionBarTarget> deepLinkNameToTargetMap,
            actionBarTargetMap;


    /**
     * A missing asset or unparsable JSON is logged and rethrown unchecked. Each entry of "targets"
     * must have "name", and a repeated name replaces the earlier map entry.
     */
    public ActionBarNavManager(TwiceActivity twiceActivity, String initTargetName) {
        this.twiceActivity = twiceActivity;
        try {
            actionBarSystemJson = new ObjectMapper().readValue(twiceActivity.getAssets().open("action_bar_system.json"), JsonNode.class);
        } catch (IOException e) {
            AppLog.dumpThrowable(e);
            throw new RuntimeException(e);
        }

        // load navigation maps
        deepLinkNameToTargetMap = new HashMap<String, ActionBarTarget>();
        actionBarTargetMap = new HashMap<String, ActionBarTarget>();

        ArrayNode actionBarTargetsJsonArray = (ArrayNode) (actionBarSystemJson.get("targets"));
        for (int i = 0, e = actionBarTargetsJsonArray.size(); i < e; ++i) {
            JsonNode jsonNode = actionBarTargetsJsonArray.get(i);
            ActionBarTarget newTarget = new ActionBarTarget(jsonNode);
            actionBarTargetMap.put(jsonNode.get("name").asText(), newTarget);
            if (jsonNode.has("deep_link_name")) {
                // Normalised for case-insensitive lookup; a deep-link name that repeats after
                // normalising trips the assertion.
                String deepLinkName = jsonNode.get("deep_link_name").asText().trim().toLowerCase(Locale.US);
                AppLog.assertTrue(!deepLinkNameToTargetMap.containsKey(deepLinkName));
                deepLinkNameToTargetMap.put(deepLinkName, newTarget);
            }
        }
        _debugLocation = new Exception("Constructor");
        // Bypasses changeNavigationTargetTo, so no orientation change or broadcast happens until
        // onResume; an unknown initTargetName leaves the location null.
        currentLocation = this.getTarget(initTargetName);
    }

    /**
     * Contains the code location of the last time the currentLocation of this navigation manager was
     * changed. Useful for debugging.
     */
    public Exception _debugLocation = null;

    public boolean resolveDeepLink(String deepLinkName_) {
        // For example, " Cart " and "CART" both look up "cart". An unknown name returns false and
        // leaves the location unchanged.
        String deepLinkName = deepLinkName_.trim().toLowerCase(Locale.US);
        if(!deepLinkNameToTargetMap.containsKey(deepLinkName)) {
            return false;
        } else {
            this.requestNavigateTo(deepLinkNameToTargetMap.get(deepLinkName));
            return true;
        }
    }

    /**
     * The title is refreshed at once only when the target is current; another target shows the
     * override the next time its title is set.
     */
    public void overridePageTitleTo(String targetName, String newOverrideDisplayString) {
        ActionBarTarget target = getTarget(targetName);
        target.setOverrideDisplayString(newOverrideDisplayString);
        if(target == this.currentLocation) {
            twiceActivity.getUIManager().getActionBarDelegate().setActionBarTitle();
        }
    }

    /**
     * Rebroadcasts the current target so listeners registered on resume catch up and its shop
     * search is selected again.
     */
    public void onResume() {
        onNavigationTargetChanged(currentLocation);
    }

    public void onPause() {}

    public ActionBarTarget getTarget(String name) {
        return actionBarTargetMap.get(name);
    }

    public ActionBarTarget getCurrentTarget() {
        return currentLocation;
    }

    public Collection<ActionBarTarget> getAllTargets() {
        return actionBarTargetMap.values();
    }

    public void requestNavigateTo(ActionBarTarget newTarget) {
        AppLog.assertTrue(newTarget != null);
        // An applink target never becomes the current location, and targets whose "location" is
        // "action" are asserted not to be navigable.
        if (newTarget.json.has("applink")) {
            twiceActivity.getUIManager().triggerAppLink(newTarget.json.get("applink").asText());
        } else {
            AppLog.assertTrue(!newTarget.json.path("location").asText("").equals("action"));
            changeNavigationTargetTo(newTarget);
        }
    }

    public void requestNavigateTo(String targetName) {
        requestNavigateTo(getTarget(targetName));
    }

    protected void changeNavigationTargetTo(ActionBarTarget target) {
        // Choosing the current target again is a no-op, with no broadcast.
        if (target != currentLocation) {
            _debugLocation = new Exception("Code");
            currentLocation = target;
            updateScreenOrientationForCurrentLocation();
            onNavigationTargetChanged(target);
        }
    }

    private void updateScreenOrientationForCurrentLocation() {
        JsonNode specialRequests = currentLocation.json.path("special_requests");

        String orientation = specialRequests.path("forceOrientation").asText(null);
        boolean enableSensor = specialRequests.path("forceOrientationDisabled").asBoolean(false);

        int activityInfo;
        if (orientation != null) {
            boolean shouldApply;
            // The threshold is compared with the shorter screen side in density-independent
            // pixels. Trace with a threshold of 600: 1200x1920 px at density 2 gives 600, which is
            // not below it, so UNSPECIFIED is used; 720x1280 at density 2 gives 360, so the forced
            // orientation applies.
            if (specialRequests.has("forceOrientationThreshold")) {
                float screenSizeThreshold = specialRequests.get("forceOrientationThreshold").floatValue();
                DisplayMetrics metrics = new DisplayMetrics();
                twiceActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                float smallestDLength = Math.min(metrics.heightPixels, metrics.widthPixels);
                smallestDLength /= metrics.density;
                shouldApply = !(smallestDLength >= screenSizeThreshold);
            } else {
                shouldApply = true;
            }
            if (shouldApply) {
                if ("portrait".equals(orientation)) activityInfo = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else if ("landscape".equals(orientation)) activityInfo = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                else throw new IllegalArgumentException("Unsupported ActionBarSystem screen orientation \"" + orientation + "\"");
            } else {
                activityInfo = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
        } else {
            activityInfo = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        // With "forceOrientationDisabled" true, nothing is requested and the previous orientation
        // request stays in force.
        if (!enableSensor) {
            twiceActivity.setRequestedOrientation(activityInfo);
        }
    }

    protected void onNavigationTargetChanged(ActionBarTarget target) {
        AppLog.assertTrue(target != null);
        twiceActivity.getUIManager().getEventBus().broadcastEvent(EventBus.EventType.ACTION_BAR_TARGET_CHANGE, target);
        // hand the target's search arguments on, if it has any
        if (target.json.has("shop_search_args")) {
            twiceActivity.getBackendManager().getSearchManager().selectSearch(target.json.get("shop_search_args").asText());
        }
    }

    public void requestNavigateToShopPageIndex(int deprecatedShopPageInt) {
        requestNavigateTo(getShopPageSearchCategoryForIndex(deprecatedShopPageInt));
    }

    public int getShopPageIndexForSearchCategory(String category) {
        return getTarget(category).json.path("deprecated_shop_page").asInt(-1);
    }

    public String getShopPageSearchCategoryForIndex(int deprecatedShopPageInt) {
        // Negative indexes are rejected. When no target matches, the result is null.
        if(deprecatedShopPageInt < 0) throw new IllegalArgumentException("Shop Page out of range: " + deprecatedShopPageInt);
        for(ActionBarTarget target : getAllTargets()) {
            // Targets are scanned in HashMap order, which is unspecified, so two targets sharing
            // an index may resolve either way.
            if(target.json.path("deprecated_shop_page").asInt(-1) == deprecatedShopPageInt) {
                return target.json.get("name").asText();
            }
        }
        return null;
    }

    public String getSearchCategoryForCurrentPage() {
        // Null when the current target has no "shop_search_args".
        return currentLocation.json.path("shop_search_args").asText(null);
    }

    // Returns the name of the current target.
    public String getCurrentTargetName() {
        return currentLocation==null? null : currentLocation.json.get("name").asText();
    }
}
