/*
 * Hosts the central content area and swaps in a new fragment whenever an action bar target meant
 * for the central location arrives on the event bus. setup must run first: it stores the activity
 * that later calls use, registers for target-change events and can carry over the last target name
 * from an earlier instance. onEvent reads the target's JSON, creates the handler class it names by
 * reflection, and replaces the fragment held under the shared tag in one transaction.
 * getStoreSearchForCurrentPage turns the current page's search category into a single search
 * session when it can.
 */
package com.valrato.android.shopapp.ui.home;

import static com.valrato.android.shopapp.ui.EventBus.EventType.ACTION_BAR_TARGET_CHANGE;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valrato.android.shopapp.TwiceActivity;
import com.valrato.android.shopapp.search.SearchManager;
import com.valrato.android.shopapp.search.SearchSession;
import com.valrato.android.shopapp.ui.EventBus.EventBusClient;
import com.valrato.android.shopapp.ui.EventBus.EventType;
import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.UIManager;
import com.valrato.android.shopapp.ui.actionbar.ActionBarTarget;

public class CentralViewManager extends FrameLayout implements EventBusClient {
    /**
     * Tag under which the central fragment is added; onEvent finds the old fragment by it and
     * removes it before adding the next one under the same tag.
     */
    public static final String CVM_FRAGMENT_TAG = "FRAG_CVM";

    public CentralViewManager(Context context) {
        super(context);
    }

    public CentralViewManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set in setup; onEvent and getStoreSearchForCurrentPage dereference it, so both need setup to
     * have run first.
     */
    TwiceActivity activity;

    /**
     * Name of the last action bar target shown in the central view.
     */
    String currentCentralActionBarTargetName = null;
    public String getCurrentActionBarTargetName() {
        return currentCentralActionBarTargetName;
    }

    public void setup(TwiceActivity activity, UIManager uiManager, CentralViewManager previousView) {
        this.activity = activity;
        // Registration comes before anything else, so target changes reach this view from the
        // moment setup returns.
        uiManager.getEventBus().registerEventBusClientFor(ACTION_BAR_TARGET_CHANGE, this);

        // Only the target name is carried over from the earlier view, not its fragment, so a
        // recreated view still reports the last target.
        if (previousView != null) {
            currentCentralActionBarTargetName = previousView.currentCentralActionBarTargetName;
        }
    }

    @Override
    public void onEvent(EventType type, Object... args) {
        // Other event types and malformed payloads are ignored; the first argument must be an
        // ActionBarTarget.
        if (type == ACTION_BAR_TARGET_CHANGE && args != null && args.length >= 1 && args[0] instanceof ActionBarTarget) {
            final ActionBarTarget abt = (ActionBarTarget)args[0];

            // path returns a missing node instead of null, and its text is empty, so a target
            // without a location is ignored here.
            if ("central".equals(abt.json.path("location").asText())) {
                // The name is recorded before the checks below, so it changes even when the old
                // fragment keeps the new target or is left in place.
                currentCentralActionBarTargetName = abt.json.get("name").asText();

                TwiceFragment oldFrag = (TwiceFragment) activity.getSupportFragmentManager()
                        .findFragmentByTag(CVM_FRAGMENT_TAG);

                // a fragment asking to retain its handler may keep the new target
                if (oldFrag != null && oldFrag.getActionBarTarget() != null
                        && oldFrag.getActionBarTarget().json.path("special_requests").path("retainHandler").asBoolean(false)) {
                    // When skipNewActionBarTarget returns true, no fragment is built or swapped.
                    if (oldFrag.skipNewActionBarTarget(abt)) return;
                }
                // Identity comparison: the very same target object is already showing, so the
                // fragment is not recreated.
                if (oldFrag != null && oldFrag.getActionBarTarget() == abt) return;

                TwiceFragment frag;
                try {
                    // The handler must be a fully qualified TwiceFragment class with a public
                    // no-arg constructor; a missing handler (null to forName), an unknown class or
                    // a wrong type all end in the wrapped RuntimeException.
                    Class<?> handlerClass = Class.forName(abt.json.path("handler").asText(null));
                    frag = (TwiceFragment) handlerClass.newInstance();
                    frag.setActionBarTarget(abt);
                } catch (Exception e) {
                    throw new RuntimeException("Bad Action Bar Json System Handler in CentralViewManager", e);
                }

                // Removal and addition share one transaction, so they are applied together.
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                if (oldFrag != null) {
                    ft.remove(oldFrag);
                }
                // Added into this FrameLayout's own id, so the view needs an id for the swap to
                // work.
                ft.add(getId(), frag, CVM_FRAGMENT_TAG);
                // Lets the swap run even after the activity's state has been saved; the change can
                // then be lost if the activity is restored from that state.
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Returns the search for the current page's category when it maps to exactly one search.
     */
    public SearchSession getStoreSearchForCurrentPage() {
        // Returns null when the page has no search category, or when wrapQuery yields zero or
        // several names.
        String desc = activity.getUIManager().getNavigationManager().getSearchCategoryForCurrentPage();
        if (desc != null) {
            SearchManager search = activity.getBackendManager().getSearchManager();
            String names[] = search.wrapQuery(desc);
            if (names.length == 1) {
                return search.getSearch(names[0]);
            }
        }
        return null;
    }
}
