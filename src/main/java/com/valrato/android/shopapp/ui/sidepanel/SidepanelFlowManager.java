/*
 * Coordinates the app's slide-out side panels, a left sidebar and right-hand cart and item-detail
 * panels, by pairing each shown panel with a view-less tracker fragment on the fragment back
 * stack. Showing a panel pushes a tracker, and the tracker's onStart and onStop call back into
 * queueSlideOutPanelForType and queueSlideInPanelForType, so back navigation and programmatic
 * hiding both drive the same animation path. The current and next fields hold one open panel and
 * at most one queued successor, and currentToNextTransition swaps them. It then either slides the
 * successor out or restores the central screen. View work is posted to the ViewJuggler, while
 * back-stack pops run immediately.
 */
package com.valrato.android.shopapp.ui.sidepanel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.valrato.android.R;
import com.valrato.android.common.ui.sidepanel.SlideTrack;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.LogLevel;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.ui.EventBus;
import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.UIManager;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.ViewJuggler;
import com.valrato.android.shopapp.ui.actionbar.ActionBarTarget;
import com.valrato.android.shopapp.ui.sidepanel.itemdetails.ItemDetailsFragment;

public class SidepanelFlowManager implements EventBus.EventBusClient {
    /**
     * Key under which the latest tracker is found; addTrackerFor removes the previous tracker in
     * the same transaction that adds a new one.
     */
    public static final String TRACKER_FRAGMENT_TAG = "FRAG_SIDEPANEL_FLOW_TRACKER";
    public static final String BUNDLE_ENTRY_TRACKER_FRAGMENT_TYPE = "SFM_1001";

    /**
     * Back-stack entry names; CART and ITEMDETAILS share the right-panel name, so popping by that
     * name affects whichever right panel sits on top.
     */
    public static final String BACKSTACK_LEFT_PANEL = "SFM_LPANEL";
    public static final String BACKSTACK_RIGHT_PANEL = "SFM_RPANEL";

    UIManager uiManager;
    ViewJuggler viewJuggler;
    FragmentManager fragmentManager;

    /**
     * The panel that is open or sliding, null when none; next is the panel to open once current
     * has slid closed, and setNext keeps it paired with nextArguments.
     */
    protected PanelType current = null;
    protected PanelType next = null;
    Bundle nextArguments = null;
    /**
     * Central action-bar target captured when a panel first opens, navigated back to once all
     * panels close.
     */
    protected String lastNavigationTarget = null;

    private void setNext(PanelType target, Bundle args) {
        next = target;
        nextArguments = args;
    }

    /**
     * Called from a tracker's onStart. If a different panel is current, the target is queued and
     * current slides closed, and currentToNextTransition performs the swap; with none current, the
     * target opens at once. Re-requesting the current panel does nothing. Example: CART open,
     * ITEMDETAILS tracker starts, so next becomes ITEMDETAILS and CART slides in.
     */
    final void queueSlideOutPanelForType(PanelType target, Bundle args) {
        if (current != null && current != target) {
            setNext(target, args);
            slideCurrentIn();
        } else if (current == null) {
            current = target;
            onSomePanelsVisible();
            slideCurrentOut(args);
        }
    }

    /**
     * Called from a tracker's onStop: stopping the current panel slides it closed, stopping a
     * merely queued panel cancels it so it never opens, and any other panel is ignored.
     */
    final void queueSlideInPanelForType(PanelType panelType) {
        if (current == panelType) {
            slideCurrentIn();
        } else if (next == panelType) {
            setNext(null, null);
        }
    }

    public SidepanelFlowManager(FragmentManager fragmentManager, ViewJuggler viewJuggler, UIManager uiManager, SidepanelFlowManager sidepanelFlowManager) {
        this.fragmentManager = fragmentManager;
        this.viewJuggler = viewJuggler;
        this.uiManager = uiManager;
        // Only action-bar target changes are received; onEvent uses them to close every panel.
        uiManager.getEventBus().registerEventBusClientFor(EventBus.EventType.ACTION_BAR_TARGET_CHANGE, this);
    }

    public PanelType debugGetCurrent() {
        return current;
    }

    public PanelType debugGetNext() {
        return next;
    }

    public void showCart() {
        showHelper(PanelType.CART);
    }

    public void hideCart() {
        ifAppropriateRemoveTrackerFor(PanelType.CART);
    }

    public void showItemDetails(ShopItem item) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("bundle_key_item_to_show", item);

        showHelper(PanelType.ITEMDETAILS, bundle);
    }

    public void hideItemDetails() {
        ifAppropriateRemoveTrackerFor(PanelType.ITEMDETAILS);
    }

    public void showSidebar() {
        showHelper(PanelType.SIDEBAR);
    }

    public void hideSidebar() {
        ifAppropriateRemoveTrackerFor(PanelType.SIDEBAR);
    }

    public void toggleSidebar() {
        if (current == PanelType.SIDEBAR) {
            // If the newest entry belongs to the left stack, hiding pops the sidebar's own entry;
            // otherwise newer entries lie above it, and a non-inclusive pop to the left-panel name
            // discards just those, leaving the sidebar open.
            if (fragmentManager.getBackStackEntryCount() > 0 && BACKSTACK_LEFT_PANEL.equals(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName())) {
                hideSidebar();
            } else {
                fragmentManager.popBackStack(SidepanelFlowManager.BACKSTACK_LEFT_PANEL, 0);
            }
        } else {
            showSidebar();
        }
    }

    void showHelper(PanelType panelType) {
        showHelper(panelType, null);
    }

    void showHelper(PanelType panelType, Bundle bundle) {
        // Re-showing the current panel is a no-op; showing the sidebar first empties the right
        // stack so only one side's trackers remain.
        if (current == null || current != panelType) {
            // opening the sidebar clears the right panel's backstack
            if (panelType == PanelType.SIDEBAR) {
                clearFragBackstackOfRightPanelEvents(true);
                // the left stack is cleared too; the sidebar's own entry is popped only if it is the current panel
                clearFragBackstackOfLeftPanelEvents(current == PanelType.SIDEBAR);
            }
            addTrackerFor(panelType, bundle);
        }
    }

    void clearFragBackstackOfLeftPanelEvents(boolean nuke) {
        clearFragBackstackOf(BACKSTACK_LEFT_PANEL, nuke);
    }

    void clearFragBackstackOfRightPanelEvents(boolean nuke) {
        clearFragBackstackOf(BACKSTACK_RIGHT_PANEL, nuke);
    }

    /**
     * popBackStackImmediate returns true only when it popped something, so the loop runs until
     * nothing more matches: inclusive pops remove each entry with this name and everything above
     * it, while a non-inclusive pop stops after clearing what lies above the newest match. An
     * IllegalStateException, thrown for example once state has been saved, is logged instead.
     */
    private void clearFragBackstackOf(String targetPanel, boolean nuke) {
        int flag = 0;
        // pop inclusively: the named entry itself goes too
        if (nuke) flag = FragmentManager.POP_BACK_STACK_INCLUSIVE;

        try {
            while (fragmentManager.popBackStackImmediate(targetPanel, flag)) {
                ;
            }
        } catch (IllegalStateException e) {
            AppLog.dumpExpectedThrowable(e);
        }
    }

    void addTrackerFor(PanelType type, Bundle bundle) {
        if (current == null || current != type) {
            PanelTrackerFragment trackerFragment = PanelTrackerFragment.newInstance(type);

            // the tracker carries the panel's arguments
            trackerFragment.setArguments(bundle);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (current != null) {
                Fragment previous = fragmentManager.findFragmentByTag(TRACKER_FRAGMENT_TAG);
                // remove the previous tracker, if any.
                // we could be coming from, for instance, CART directly to ITEMDETAILS in which case we don't want the trackers to start accumulating.
                if (previous != null) {
                    transaction.remove(previous);
                }
            } else {
                AppLog.assertTrue(fragmentManager.findFragmentByTag(TRACKER_FRAGMENT_TAG) == null);
            }
            // Container id 0 attaches the tracker without a view. The transaction is recorded
            // under the panel's back-stack name, so popping it undoes both the add and the removal
            // of the previous tracker. Example: CART then ITEMDETAILS; popping restores the CART
            // tracker, whose onStart requests CART again.
            transaction.add(0, trackerFragment, TRACKER_FRAGMENT_TAG);
            transaction.addToBackStack(type.getBackstackTag());

            // State loss is tolerated, and executePendingTransactions attaches the tracker before
            // this method returns rather than on a later pass.
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    void ifAppropriateRemoveTrackerFor(final PanelType panel) {
        // A panel that is neither current nor next is ignored.
        if (panel == current || panel == next) {
            if (panel == next) {
                setNext(null, null);
            } else {
                // the panel is the current one, not the queued next one
                PanelTrackerFragment fragment = (PanelTrackerFragment) fragmentManager.findFragmentByTag(TRACKER_FRAGMENT_TAG);

                if (fragment != null && fragment.getType() == current) {
                    // we have a tracker for the current panel.
                    // remove the last backstack action for this frag
                    try {
                        // The first pop removes entries above the newest one with this panel's
                        // back-stack name; the second pops that entry itself, detaching the
                        // tracker so its onStop reaches queueSlideInPanelForType.
                        fragmentManager.popBackStackImmediate(current.getBackstackTag(), 0);
                        fragmentManager.popBackStackImmediate();
                    } catch (IllegalStateException e) {
                        AppLog.dumpExpectedThrowable(e);
                    }
                }
            }
        }
    }

    public void currentToNextTransition() {
        if (current != null) {
            // Removes the closed panel's fragment before promoting the queued one.
            Fragment previousFrag = fragmentManager.findFragmentByTag(current.fragmentTag);
            if (previousFrag != null) {
                fragmentManager.beginTransaction().remove(previousFrag).commitAllowingStateLoss();
            }

            // With nothing queued the tracker is still attached; it is removed here while current
            // still names the panel, because ifAppropriateRemoveTrackerFor acts only on current or
            // next.
            if (next == null) {
                ifAppropriateRemoveTrackerFor(current);
            }

            current = next;
            // Read before setNext clears nextArguments.
            Bundle args = nextArguments;
            setNext(null, null);

            // Example: CART closing with ITEMDETAILS queued makes ITEMDETAILS current and slides
            // it out with its item bundle; with nothing queued, current becomes null and the
            // central screen is restored.
            if (current != null) {
                slideCurrentOut(args);
            } else {
                onNoPanelsVisible();
            }
        }
    }

    @Override
    public void onEvent(EventBus.EventType eventType, Object... args) {
        if (eventType == EventBus.EventType.ACTION_BAR_TARGET_CHANGE) {
            if (args != null && args.length >= 1 && args[0] instanceof ActionBarTarget) {
                ActionBarTarget newTarget = (ActionBarTarget) args[0];
                // Choosing a central target closes all panels; clearing lastNavigationTarget first
                // keeps onNoPanelsVisible from navigating away from that new target.
                if ("central".equals(newTarget.json.path("location").asText())) {
                    lastNavigationTarget = null;
                    dismissAllSidepanels();
                }
            }
        }
    }

    protected void onSomePanelsVisible() {
        UIRun.postToView(viewJuggler, new Runnable() {
            @Override
            public void run() {
                viewJuggler.onSomePanelsVisible();
            }
        });

        // Captured so that closing the last panel can navigate back to this screen.
        lastNavigationTarget = uiManager.getCentralViewManager().getCurrentActionBarTargetName();
    }

    protected void onNoPanelsVisible() {
        UIRun.postToView(viewJuggler, new Runnable() {
            @Override
            public void run() {
                viewJuggler.onNoPanelsVisible();
            }
        });

        // Null when a central target was chosen meanwhile, in which case no navigation is
        // requested.
        if (lastNavigationTarget != null) {
            uiManager.getNavigationManager().requestNavigateTo(lastNavigationTarget);
        }

        // Undoes the up target set in slideCurrentOut.
        uiManager.getActionBarDelegate().setOnUpActionBarTargetName(null);
    }

    /**
     * Both fields are copied into finals because they may change before the posted runnable runs;
     * nothing happens unless the track is fully closed.
     */
    public void slideCurrentOut(final Bundle bundle) {
        if (this.current != null) {
            final PanelType current = this.current;
            final String lastNavigationTarget = this.lastNavigationTarget;

            UIRun.postToView(viewJuggler, new Runnable() {
                @Override
                public void run() {
                    // posted, so the slide tracks can take their measurements from the views
                    int fragContainerId;
                    SlideTrack slideTrack;
                    if (current == PanelType.SIDEBAR) {
                        fragContainerId = R.id.left_panel;
                        slideTrack = viewJuggler.getLeftTrack();
                    } else {
                        fragContainerId = R.id.right_panel;
                        slideTrack = viewJuggler.getRightTrack();
                    }

                    if (slideTrack.isClosed()) {
                        // Up navigation returns to the screen shown before panels opened, and the
                        // action bar switches to the panel's own target.
                        uiManager.getActionBarDelegate().setOnUpActionBarTargetName(lastNavigationTarget);
                        uiManager.getNavigationManager().requestNavigateTo(current.actionBarTargetName);

                        // reuse a fragment with the right tag if one is already attached; otherwise attach a new one
                        if (fragmentManager.findFragmentByTag(current.getFragmentTag()) == null) {
                            Fragment panelFrag = current.newInstance();
                            panelFrag.setArguments(bundle);

                            fragmentManager.beginTransaction().replace(fragContainerId, panelFrag, current.getFragmentTag()).commitAllowingStateLoss();
                        } else {
                            AppLog.log("recovered fragment for tag: " + current.getFragmentTag(), LogLevel.TWO);
                        }

                        // Animations are attached only after the fragment transaction is
                        // committed, then the track settles open.
                        slideTrack.attachAnimations();
                        slideTrack.settleToOpen();
                    }
                }
            });
        }
    }

    /**
     * Settles the track when it is open or still moving, so a panel caught mid-slide also closes;
     * an idle closed track is left alone.
     */
    public void slideCurrentIn() {
        if (this.current != null) {
            final PanelType current = this.current;

            UIRun.postToView(viewJuggler, new Runnable() {
                @Override
                public void run() {
                    SlideTrack slideTrack;
                    if (current == PanelType.SIDEBAR) {
                        slideTrack = viewJuggler.getLeftTrack();
                    } else {
                        slideTrack = viewJuggler.getRightTrack();
                    }

                    if (!slideTrack.isClosed() || slideTrack.isAnimating()) {
                        slideTrack.settleToRest();
                    }
                }
            });
        }
    }

    /**
     * Inclusive pops remove every panel entry on both stacks; each tracker removed this way stops
     * and feeds queueSlideInPanelForType.
     */
    public void dismissAllSidepanels() {
        clearFragBackstackOfLeftPanelEvents(true);
        clearFragBackstackOfRightPanelEvents(true);
    }

    /**
     * A very special fragment that merely tracks the popup and dismissal state of a sidebar.
     */
    public static class PanelTrackerFragment extends TwiceFragment {
        /**
         * Restored in onCreate because a fragment recreated by the framework goes through the
         * no-argument constructor and loses setType.
         */
        private PanelType panelType = null;

        public PanelType getType() {
            return panelType;
        }

        public static PanelTrackerFragment newInstance(PanelType type) {
            // setType returns this so the tracker can be created and typed in one expression.
            return new PanelTrackerFragment().setType(type);
        }

        private final PanelTrackerFragment setType(PanelType panelType) {
            this.panelType = panelType;
            return this;
        }

        @Override
        public int getLayoutId() {
            return 0;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_ENTRY_TRACKER_FRAGMENT_TYPE)) {
                this.panelType = (PanelType) savedInstanceState.getSerializable(BUNDLE_ENTRY_TRACKER_FRAGMENT_TYPE);
            }
        }


        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // persist the tracked panel type across recreation
            outState.putSerializable(BUNDLE_ENTRY_TRACKER_FRAGMENT_TYPE, panelType);
        }

        @Override
        public void onStart() {
            super.onStart();
            // The type must be set, by newInstance or restored state, before the tracker starts.
            AppLog.assertTrue(panelType != null);
            // we signal the beginning of the popout; the 'end' is signaled from onStop()
            getTwiceActivity().getUIManager().getSidepanelFlowManager().queueSlideOutPanelForType(panelType, getArguments());
        }

        @Override
        public void onStop() {
            super.onStop();

            // signal the end of the popout unless the activity is being torn down
            if (!getTwiceActivity().isFinishing()) {
                // Skipped while finishing so activity teardown does not trigger slide-in
                // animations.
                getTwiceActivity().getUIManager().getSidepanelFlowManager().queueSlideInPanelForType(panelType);
            }
        }
    }

    /**
     * Each constant binds a fragment tag, the back-stack name that also picks left or right stack,
     * the fragment class and an action-bar target; SIDEBAR has no action-bar target.
     */
    public enum PanelType {
        SIDEBAR("FRAG_SIDEPANEL_SIDEBAR", SidepanelFlowManager.BACKSTACK_LEFT_PANEL, SidebarFragment.class, null),
        CART("FRAG_SIDEPANEL_CART", SidepanelFlowManager.BACKSTACK_RIGHT_PANEL, CartFragment.class, "cart"),
        ITEMDETAILS("FRAG_SIDEPANEL_ITEMDET", SidepanelFlowManager.BACKSTACK_RIGHT_PANEL, ItemDetailsFragment.class, "item_details");

        String fragmentTag;
        private String backstackTag;
        private Class type;
        String actionBarTargetName;

        PanelType(String tag, String whichPanel, Class type, String actionBarTargetName) {
            this.fragmentTag = tag;
            this.backstackTag = whichPanel;
            this.type = type;
            this.actionBarTargetName = actionBarTargetName;
        }

        public String getFragmentTag() {
            return fragmentTag;
        }

        public String getBackstackTag() {
            return backstackTag;
        }

        public Class debugGetClass() {
            return type;
        }

        /**
         * Instantiates the panel class reflectively through its no-argument constructor; any
         * failure, including a class that is not a TwiceFragment, is printed and rethrown
         * unchecked.
         */
        public TwiceFragment newInstance() {
            TwiceFragment ret = null;
            try {
                ret = (TwiceFragment) type.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Enum Craziness in SidepanelFlowManager");
            }
            return ret;
        }
    }
}
