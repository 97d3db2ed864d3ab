/*
 * Drives the support action bar and the left navigation drawer for a TwiceActivity. It builds the
 * drawer toggle and sends title clicks and the home item either to a pending "up" target or to the
 * drawer. It inflates the base menu, with a cart badge and a filters item shaped by the current
 * target's "action_bar_prefs" JSON. The activity must forward onResume, onPause, onPostCreate,
 * onConfigurationChanged, onCreateOptionsMenu and onOptionsItemSelected; onResume subscribes to
 * three event bus types and to the cart model, and onPause undoes both. Bus events end in an
 * options-menu rebuild and cart events in a badge refresh on the UI thread.
 */
package com.valrato.android.shopapp.ui.actionbar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;

import com.fasterxml.jackson.databind.JsonNode;
import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.TwiceActivity;
import com.valrato.android.shopapp.model.CartChangedEvent;
import com.valrato.android.shopapp.model.CartModel;
import com.valrato.android.shopapp.model.Model;
import com.valrato.android.shopapp.model.ModelEvent;
import com.valrato.android.shopapp.model.ModelListener;
import com.valrato.android.shopapp.ui.EventBus;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

import java.lang.reflect.Field;

public class ActionBarDelegate implements ModelListener, EventBus.EventBusClient {

    protected final TwiceActivity twiceActivity;
    private final int scrimColor;
    /**
     * Badge view inside the cart action view, bound only in onCreateOptionsMenu; while it is null,
     * updateCartCount does nothing.
     */
    protected TwiceTextView cartCount = null;
    /**
     * When non-null, the title click and the home item navigate to the target with this name
     * instead of toggling the drawer. It is package-private so a new delegate's constructor can
     * read it from the old one.
     */
    String onUpActionBarTargetName = null;
    protected final DrawerLayout drawerLayout;
    protected final ActionBarDrawerToggle actionBarToggle;
    /**
     * Menu from the latest onCreateOptionsMenu, cleared in onPause so isSearchButtonActive reports
     * false while paused.
     */
    protected Menu lastMenuSeen = null;
    public int getScrimColor() { return scrimColor; }

    /**
     * Set just before an automated open; onNavigationDrawerOpened passes its negation on as the
     * "opened by the user" flag and then resets it, so only that one open counts as automated.
     */
    boolean assumeNextDrawerOpenIsAutomated = false;

    /**
     * The activity layout must already contain home_screen_root, because drawerLayout is
     * dereferenced straight away. oldDelegate may be null; when given, its up target carries over
     * and relocks the drawer.
     */
    public ActionBarDelegate(final TwiceActivity twiceActivity, ActionBarDelegate oldDelegate) {
        scrimColor = twiceActivity.getResources().getColor(R.color.twice_dimmer_color);
        this.twiceActivity = twiceActivity;

        // Disable the device's hardware menu key if this device came with a
        // hardware one. This makes it so the overflow menu button at the
        // corner of the action bar shows up.
        try {
            ViewConfiguration config = ViewConfiguration.get(twiceActivity);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (NoSuchFieldException ignored) {
            // The field may not exist on a given platform, so its absence is logged as expected
            // rather than as an error.
            AppLog.dumpExpectedThrowable(ignored);
        } catch (Exception e) {
            // make sure we don't allow this to crash anything
            AppLog.dumpThrowable(e);
        }

        // Navigation drawer
        drawerLayout = (DrawerLayout) twiceActivity.findViewById(R.id.home_screen_root);
        drawerLayout.setScrimColor(scrimColor);
        drawerLayout.setDrawerShadow(R.drawable.nav_drawer_drop_shadow, Gravity.LEFT);
        // bind click events and graphics for the action bar title
        final View actionBarTitle = twiceActivity.findViewById(this.twiceActivity.getResources().getIdentifier("action_bar_title", "id", "android"));
        if (actionBarTitle != null) {
            actionBarTitle.setClickable(true);
            actionBarTitle.setBackgroundDrawable(this.twiceActivity.getResources().getDrawable(R.drawable.action_bar_click_bg));
            // handling and forwarding clicks to the action bar
            actionBarTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Priority: a pending up target wins; otherwise the click toggles the drawer,
                    // and a manual open passes automated=false.
                    if(onUpActionBarTargetName != null) {
                        doOnUpPageChange();
                    } else if(drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        closeNavigationDrawer();
                    } else {
                        openNavigationDrawer(false);
                    }
                }
            });
        }
        // The toggle subclass reports an open as soon as the user starts dragging the drawer out,
        // rather than waiting for it to settle fully open, and keeps the pair of open/closed
        // reports balanced.
        actionBarToggle = new ActionBarDrawerToggle(twiceActivity, drawerLayout, R.drawable.ic_navigation_drawer, R.string.twice_activity_view_navdrawer, R.string.twice_activity_hide_navdrawer) {
            // Offset from the previous slide callback, used to tell whether the drawer is moving
            // out or back.
            float lastSlideOffset = 0;
            // True while an open has already been reported from onDrawerSlide but the drawer has
            // not settled.
            boolean rushedOnDrawerOpen = false;
            @Override
            public void onDrawerClosed(View drawerView) {
                AppLog.assertTrue(drawerView.getId() == R.id.twice_activity_left_drawer);
                super.onDrawerClosed(drawerView);
                onNavigationDrawerClosed();
                // Reset so the next drag from closed compares against 0.
                lastSlideOffset = 0;
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                AppLog.assertTrue(drawerView.getId() == R.id.twice_activity_left_drawer);
                super.onDrawerOpened(drawerView);
                // An open already reported during the slide is not reported twice; the flag is
                // cleared so the next open works normally.
                if(!rushedOnDrawerOpen) {
                    onNavigationDrawerOpened();
                }
                rushedOnDrawerOpen = false;
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Trace: from closed, an offset going 0 to 0.2 is increasing and the drawer isn't
                // open, so the open is reported early and the flag set. Dragging back 0.2 to 0.05
                // is decreasing, with the flag set and below 0.1, so the close is reported and the
                // flag cleared. Reaching 1 instead leaves onDrawerOpened to skip its report.
                if(!rushedOnDrawerOpen && slideOffset > lastSlideOffset && !isNavDrawerShowing()) {
                    rushedOnDrawerOpen = true;
                    onNavigationDrawerOpened();
                } else if(slideOffset < lastSlideOffset && rushedOnDrawerOpen && slideOffset < 0.1f) {
                    onNavigationDrawerClosed();
                    rushedOnDrawerOpen = false;
                }
                lastSlideOffset = slideOffset;
            }
        };
        // Routes drawer events through the toggle so its icon and the callbacks above stay in step
        // with the drawer.
        drawerLayout.setDrawerListener(actionBarToggle);

        // Shows the home affordance so home taps reach onOptionsItemSelected, where the toggle or
        // the up target handles them.
        this.twiceActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.twiceActivity.getSupportActionBar().setHomeButtonEnabled(true);

        // Propagate prior information from oldDelegate.
        if(oldDelegate != null) {
            // Keeps the inherited name fixed even after the live one is cleared by
            // doOnUpPageChange.
            inheritedOnUpActionBarTargetName = oldDelegate.onUpActionBarTargetName;
            setOnUpActionBarTargetName(oldDelegate.onUpActionBarTargetName);
        } else {
            inheritedOnUpActionBarTargetName = null;
        }
    }

    /**
     * Up target name taken from the previous delegate at construction, or null when there was
     * none; it is never changed afterwards.
     */
    private final String inheritedOnUpActionBarTargetName;

    /**
     * Null unlocks the drawer and restores its indicator. A name hides the indicator and locks the
     * drawer closed, so it can't be swiped open while the bar acts as "up".
     */
    public void setOnUpActionBarTargetName(String targetName) {
        onUpActionBarTargetName = targetName;
        if(targetName == null) {
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            actionBarToggle.setDrawerIndicatorEnabled(true);
        } else {
            actionBarToggle.setDrawerIndicatorEnabled(false);
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void onResume() {
        EventBus eventBus = twiceActivity.getUIManager()
            .getEventBus();

        // Unregistering each type before registering it keeps a second onResume without an onPause
        // from subscribing this client twice.
        eventBus.unregisterEventBusClientFor(EventBus.EventType.ACTION_BAR_TARGET_CHANGE, this);
        eventBus.unregisterEventBusClientFor(EventBus.EventType.ACTION_BAR_TARGET_DETAILS_CHANGE, this);
        eventBus.unregisterEventBusClientFor(EventBus.EventType.AUTO_SHOW_NAV_DRAWER, this);

        eventBus.registerEventBusClientFor(EventBus.EventType.ACTION_BAR_TARGET_CHANGE, this);
        eventBus.registerEventBusClientFor(EventBus.EventType.ACTION_BAR_TARGET_DETAILS_CHANGE, this);
        eventBus.registerEventBusClientFor(EventBus.EventType.AUTO_SHOW_NAV_DRAWER, this);
        twiceActivity.getBackendManager()
                .getCartModel().addListener(this);
        // The badge refresh is posted to the UI thread. Invalidating the menu leads to
        // onCreateOptionsMenu, which rebinds cartCount and refreshes the title.
        UIRun.runOnUiThread(new Runnable() {
            public void run() {
                updateCartCount();
            }
        });
        twiceActivity.supportInvalidateOptionsMenu();
    }

    /**
     * A stale cart shows an empty badge; otherwise the count is capped. For example, 5 shows "5",
     * and both 99 and 150 show "99+".
     */
    final void updateCartCount() {
        if(cartCount != null) {
            CartModel cartModel = twiceActivity.getBackendManager().getCartModel();
            if(cartModel.isStale()) {
                cartCount.setText("");
            } else {
                int count = cartModel.getItemCount();
                String countString = (count >= 99 ? "99+" : ("" + count));
                cartCount.setText(countString);
            }
        }
    }

    /**
     * A details change rebuilds the menu only when its payload is the very same object as the
     * current target, a reference comparison. A target change needs an ActionBarTarget payload.
     * Other events and empty payloads are ignored.
     */
    @Override
    public void onEvent(EventBus.EventType type, Object... data) {
        if(type == EventBus.EventType.AUTO_SHOW_NAV_DRAWER) {
            openNavigationDrawer(true);
        } else if(type == EventBus.EventType.ACTION_BAR_TARGET_DETAILS_CHANGE &&
                data != null && data.length > 0 &&
                data[0] == twiceActivity.getUIManager().getNavigationManager().getCurrentTarget()) {
            twiceActivity.supportInvalidateOptionsMenu();
        } else if(type == EventBus.EventType.ACTION_BAR_TARGET_CHANGE &&
                data != null && data.length >= 1 &&
                data[0] instanceof ActionBarTarget) {
            twiceActivity.supportInvalidateOptionsMenu();
        }
    }

    public void setActionBarTitle() {
        ActionBarTarget target = twiceActivity.getUIManager().getNavigationManager().getCurrentTarget();
        doSetActionBarTitle(target.getTitleString());
    }

    /**
     * The typeface span covers the whole title; SPAN_EXCLUSIVE_EXCLUSIVE keeps it from spreading
     * to text later inserted at either end.
     */
    private void doSetActionBarTitle(CharSequence title) {
        SpannableString string = new SpannableString(title);
        string.setSpan(twiceActivity.getUIManager().getTwiceTypefaceSpan(),
                0,
                string.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        twiceActivity.getSupportActionBar().setTitle(string);
    }

    /**
     * path() yields a missing node instead of null, so a target without "action_bar_prefs" gets
     * false for every flag read below. The cart click listener keeps the node from this menu
     * build, so "cart_button_closes" takes effect only after the menu is rebuilt.
     */
    public void onCreateOptionsMenu(final Menu menu) {
        setActionBarTitle();
        final JsonNode node = twiceActivity.getUIManager().getNavigationManager().getCurrentTarget().json
                .path("action_bar_prefs");

        twiceActivity.getMenuInflater().inflate(R.menu.action_bar_base, menu);

        // get and bind the shopping cart
        final MenuItem itemCart = menu.findItem(R.id.action_bar_cart);
        View actionBarShopping = MenuItemCompat.getActionView(itemCart);
        actionBarShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (node.path("cart_button_closes").asBoolean(false)) {
                    twiceActivity.getUIManager().getSidepanelFlowManager().hideCart();
                } else {
                    twiceActivity.getUIManager().getSidepanelFlowManager().showCart();
                }
            }
        });
        // The badge is rebound to this menu's view on every rebuild and filled in at once, so it
        // never points at a discarded menu.
        cartCount = (TwiceTextView) (actionBarShopping.findViewById(R.id.shopping_cart_count));
        updateCartCount();

        setupMenuItem(itemCart, node.path("hide_cart").asBoolean(false));

        // A hidden item is also disabled, which is what isSearchButtonActive checks.
        setupMenuItem(menu.findItem(R.id.action_bar_filters), node.path("hide_filters").asBoolean(false));

        lastMenuSeen = menu;
    }

    /**
     * True only when the latest menu has the filters item enabled, that is when "hide_filters" was
     * false; false before the first menu and after onPause.
     */
    public boolean isSearchButtonActive() {
        if(lastMenuSeen != null) {
            MenuItem item = lastMenuSeen.findItem(R.id.action_bar_filters);
            return (item != null) && item.isEnabled();
        } else {
            return false;
        }
    }

    private void setupMenuItem(MenuItem item, boolean hidden) {
        if (hidden) {
            item.setVisible(false);
            item.setEnabled(false);
        } else {
            item.setVisible(true);
            item.setEnabled(true);
        }
    }

    /**
     * Syncing after the activity's state is restored lets the toggle icon reflect whether the
     * drawer is already open.
     */
    public void onPostCreate(Bundle savedInstanceState) {
        actionBarToggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        actionBarToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Navigation is requested first; clearing the name afterwards unlocks the drawer and restores
     * its indicator.
     */
    final void doOnUpPageChange() {
        twiceActivity.getUIManager().getNavigationManager().requestNavigateTo(onUpActionBarTargetName);
        setOnUpActionBarTargetName(null);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The up check comes first; otherwise the toggle would consume the home item as a drawer
        // toggle. The method returns false only for items none of these branches handle, leaving
        // them to the activity.
        if (onUpActionBarTargetName != null && item.getItemId() == android.R.id.home) {
            doOnUpPageChange();
        } else if (actionBarToggle.onOptionsItemSelected(item)) {
            // handled by the drawer toggle
        } else {
            switch (item.getItemId()) {
                case R.id.action_bar_filters:
                    actionShowFilters();
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    protected void actionShowFilters() {
        twiceActivity.getUIManager().onSearchButtonAction();
    }

    @Override
// currently this acts as the change listener for the cart count update.
    public void onModelChange(Model model, ModelEvent event) {
        // Only item-count events from a CartModel refresh the badge. The update is posted so the
        // text view is touched on the UI thread.
        if (model instanceof CartModel && event.getType() == CartChangedEvent.TYPE_ITEM_COUNT_CHANGED) {
            UIRun.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCartCount();
                }
            });
        }
    }

    /**
     * The open flag is set only when an open actually starts; if the drawer is already showing by
     * the time the runnable runs, nothing happens.
     */
    protected void openNavigationDrawer(final boolean automated) {
        // posted to next GUI cycle
        UIRun.postToView(drawerLayout, new Runnable() {
            public void run() {
                if(!isNavDrawerShowing()) {
                    if(automated) {
                        assumeNextDrawerOpenIsAutomated = true;
                    }
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });
    }

    /**
     * The showing state is checked when the posted runnable runs, not when the close is requested.
     */
    public void closeNavigationDrawer() {
        UIRun.postToView(drawerLayout, new Runnable() {
            public void run() {
                if(isNavDrawerShowing()) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });
    }

    /**
     * Reached either from the early report in onDrawerSlide or from onDrawerOpened. Resetting the
     * flag makes later opens count as user-initiated by default.
     */
    protected void onNavigationDrawerOpened() {
        twiceActivity.getUIManager().getNavigationDrawerDelegate().onNavigationDrawerOut(!assumeNextDrawerOpenIsAutomated);
        assumeNextDrawerOpenIsAutomated = false;
    }

    final void onNavigationDrawerClosed() {
        twiceActivity.getUIManager().getNavigationDrawerDelegate().onNavigationDrawerIn();
    }

    public boolean isNavDrawerShowing() {
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    /**
     * Mirrors onResume; lastMenuSeen is dropped because the menu may be rebuilt before it is used
     * again.
     */
    public void onPause() {
        EventBus eventBus = twiceActivity.getUIManager().getEventBus();
        eventBus.unregisterEventBusClientFor(EventBus.EventType.ACTION_BAR_TARGET_CHANGE, this);
        eventBus.unregisterEventBusClientFor(EventBus.EventType.ACTION_BAR_TARGET_DETAILS_CHANGE, this);
        eventBus.unregisterEventBusClientFor(EventBus.EventType.AUTO_SHOW_NAV_DRAWER, this);

        twiceActivity.getBackendManager().getCartModel().removeListener(this);
        lastMenuSeen = null;
    }

}
