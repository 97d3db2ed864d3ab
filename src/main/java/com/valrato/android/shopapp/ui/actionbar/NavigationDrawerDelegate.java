/*
 * Builds and refreshes the navigation drawer rows: a fixed account section, then one header and a
 * list of rows for each target category, with categories and targets grouped and ordered from the
 * action bar system JSON. onResume registers for target events, compiles the category maps and
 * then builds the rows; onPause undoes the registrations. Category and target rows are cached by
 * name, so a target change restyles the existing views instead of inflating new ones, while a full
 * rebuild clears both the layout and the cache. onNavigationDrawerOut and onNavigationDrawerIn
 * move navigation to the "navigation_drawer" target and back, remembering the earlier target name
 * in lastNavigationTarget. Account model changes update the sign-in button and the user label by
 * posting to those views.
 */
package com.valrato.android.shopapp.ui.actionbar;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.valrato.android.R;
import com.valrato.android.common.util.StringUtils;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.TwiceActivity;
import com.valrato.android.shopapp.model.AccountModel;
import com.valrato.android.shopapp.model.Model;
import com.valrato.android.shopapp.model.ModelEvent;
import com.valrato.android.shopapp.model.ModelListener;
import com.valrato.android.shopapp.ui.EventBus;
import com.valrato.android.shopapp.ui.EventBus.EventBusClient;
import com.valrato.android.shopapp.ui.EventBus.EventType;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

import java.util.Comparator;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * Handles UI changes.  Connects the navigation manager to view elements, including the
 * navigation drawer.
 */
public class NavigationDrawerDelegate implements ModelListener, EventBusClient {
	/**
	 * Looked up again on every setupNavigationEntries call, and every row is added to it.
	 */
	ViewGroup navdrawerLinearLayout = null; // twice_activity_navigation_drawer_root
	TwiceTextView userNameLabel = null;
	TwiceTextView signInOutButton = null;
	View signInOutThrobber = null;
	final TwiceActivity twiceActivity;
	/**
	 * Keys are category names for headers and target names for rows; account rows pass a null key
	 * and are never cached. WeakHashMap holds its keys weakly, so an entry can be dropped once
	 * nothing else references its key string.
	 */
	WeakHashMap<String, View> actionBarNameToView = new WeakHashMap<String, View>();
	
	/**
	 * this stores where we were before the navigation drawer opened so we can keep the users place in the app.
	 */
	protected String lastNavigationTarget = null;
	
	/**
	 * Carrying lastNavigationTarget over from the previous delegate keeps the place the user had
	 * before the drawer opened when a new delegate replaces the old one.
	 */
	public NavigationDrawerDelegate(TwiceActivity owner, NavigationDrawerDelegate lastDrawer) {
		this.twiceActivity = owner;
		if (lastDrawer != null) {
			this.lastNavigationTarget = lastDrawer.lastNavigationTarget;
		}
	}
	
	public NavigationDrawerDelegate(TwiceActivity owner) {
		this(owner, null);
	}
	
	public void onResume() {
		EventBus eb = twiceActivity.getUIManager().getEventBus();
		// Removing and then adding the registrations lets onResume run repeatedly without piling
		// up registrations for these two event types.
		eb.unregisterEventBusClientFor(EventType.ACTION_BAR_TARGET_CHANGE, this);
		eb.unregisterEventBusClientFor(EventType.ACTION_BAR_TARGET_DETAILS_CHANGE, this);
		eb.registerEventBusClientFor(EventType.ACTION_BAR_TARGET_CHANGE, this);
		eb.registerEventBusClientFor(EventType.ACTION_BAR_TARGET_DETAILS_CHANGE, this);
		// Must come before setupNavigationEntries, because resetActionBarSystemNavDrawerEntries
		// asserts that the category maps exist and then reads them.
		compileActionBarResources();
		
		setupNavigationEntries();
		
		// Open the navigation drawer if this is cold boot
		if (twiceActivity.getBackendManager().getAppState().isNavDrawerOpen() &&
			twiceActivity.getUIManager().isColdBoot() && 
			!twiceActivity.getUIManager().isDirectedActivity() && 
			"central".equals(twiceActivity.getUIManager().getNavigationManager().getCurrentTarget().json.path("location").asText())) {
			// The drawer opens automatically only when all four checks hold: app state says it is
			// open, this is a cold boot, the activity is not directed, and the current target's
			// location is "central".
			eb.broadcastEvent(EventType.AUTO_SHOW_NAV_DRAWER, null);
		}
	}
	
	@Override
	public void onEvent(EventType et, Object... args) {
		// A details change rebuilds every row from scratch but reuses the category maps compiled
		// in onResume.
		if (et == EventType.ACTION_BAR_TARGET_DETAILS_CHANGE) {
			setupNavigationEntries();
		} else if (et == EventType.ACTION_BAR_TARGET_CHANGE && args != null && args.length >= 1 && args[0] instanceof ActionBarTarget) {
			ActionBarTarget newTarget = (ActionBarTarget) args[0];
			final ActionBarTarget drawerTarget = twiceActivity.getUIManager().getNavigationManager().getTarget("navigation_drawer");
			// When the drawer target itself becomes current, the rows keep their existing
			// highlights.
			if (newTarget != drawerTarget) {
				resetActionBarSystemNavDrawerEntries(twiceActivity.getLayoutInflater());
				// Clearing lastNavigationTarget before closing stops onNavigationDrawerIn from
				// sending the user back to the old target after they picked a central one.
				if (twiceActivity.getUIManager().getActionBarDelegate().isNavDrawerShowing() && "central".equals(newTarget.json.path("location").asText())) {
					lastNavigationTarget = null;
					twiceActivity.getUIManager().getActionBarDelegate().closeNavigationDrawer();
				}
			}
		}
	}

	/**
	 * @param setAutoShowStateComplete if true, the auto-show state is marked as handled
	 */
	void onNavigationDrawerOut(boolean setAutoShowStateComplete) {
		// If the drawer is already current, recording it as lastNavigationTarget would later make
		// onNavigationDrawerIn navigate back to the drawer itself, so only a log entry is written.
		if (twiceActivity.getUIManager().getNavigationManager().getCurrentTarget().json.get("name").asText("").equals("navigation_drawer")) {
			AppLog.error("Bug: NavigationDrawerDelegate.onNavigationDrawerOut() probably called twice " + setAutoShowStateComplete + " " + twiceActivity.getUIManager().getNavigationManager()._debugLocation);
			if (twiceActivity.getUIManager().getNavigationManager()._debugLocation != null) {
				AppLog.info(android.util.Log.getStackTraceString(twiceActivity.getUIManager().getNavigationManager()._debugLocation));
			}
		} else {
			// Must be read before requestNavigateTo makes the drawer the current target.
			lastNavigationTarget = twiceActivity.getUIManager().getNavigationManager().getCurrentTargetName();
			twiceActivity.getUIManager().getNavigationManager().requestNavigateTo("navigation_drawer");
			if (setAutoShowStateComplete) {
				// Marking the drawer closed in app state makes the isNavDrawerOpen check in
				// onResume fail, so the drawer does not open automatically again.
				twiceActivity.getBackendManager().getAppState().closeNavDrawer();
			}
		}
	}
	
	void onNavigationDrawerIn() {
		// Returns only while the drawer is still current; if the user navigated elsewhere
		// meanwhile, that choice stands. lastNavigationTarget is not cleared here.
		if (lastNavigationTarget != null && "navigation_drawer".equals(twiceActivity.getUIManager().getNavigationManager().getCurrentTargetName())) {
			twiceActivity.getUIManager().getNavigationManager().requestNavigateTo(lastNavigationTarget);
		}
	}
	
	/**
	 * Rebuilds all navigation drawer entries.
	 */
	public void setupNavigationEntries() {
		navdrawerLinearLayout = (ViewGroup) twiceActivity.findViewById(R.id.twice_activity_navigation_drawer_root);
		navdrawerLinearLayout.removeAllViews();
		// The old views were just removed from the layout, so their cache entries must go too;
		// otherwise a later reset would restyle detached views that are never shown.
		actionBarNameToView.clear();
		LayoutInflater layoutInflater = twiceActivity.getLayoutInflater();
		// Account rows go first, so they sit at the top of the drawer above every category.
		addPermanentNavDrawerEntries(layoutInflater);
		resetActionBarSystemNavDrawerEntries(layoutInflater);
	}

	private HashMap<String, SortedSet<ActionBarTarget>> categoryToContents = null;
	private SortedSet<JsonNode> categoryEntries = null;

	/**
	 * Returns the category's targets in category_order as a new array, or null when the maps are
	 * not compiled yet or the category is unknown.
	 */
	public ActionBarTarget[] getSortedCategoryTargets(String category) {
		final ActionBarTarget[] result;
		if (categoryToContents == null) {
			AppLog.error("WARNING - compileActionBarResources() not called yet, returning null");
			result = null;
		} else if (categoryToContents.containsKey(category)) {
			result = categoryToContents.get(category).toArray(new ActionBarTarget[0]);
		} else {
			result = null;
		}
		return result;
	}
	
	private void compileActionBarResources() {
		// A TreeSet treats a comparator result of 0 as a duplicate, so categories with equal
		// nav_drawer_order (a missing value reads as 0) keep only the first one added. Orders 3
		// and 1 iterate as 1, then 3.
		categoryEntries = new TreeSet<JsonNode>(new Comparator<JsonNode>() {
			@Override
			public int compare(JsonNode lhs, JsonNode rhs) {
				return lhs.path("nav_drawer_order").asInt() - rhs.path("nav_drawer_order").asInt();
			};
		});
		categoryToContents = new HashMap<String, SortedSet<ActionBarTarget>>();
		ArrayNode categories =
			(ArrayNode) twiceActivity.getUIManager().getNavigationManager().getActionBarSystemJson().get("target_categories");
		for (int i = 0; i < categories.size(); i++) {
			JsonNode currentCat = categories.get(i);
			categoryEntries.add(currentCat);
			// Same rule for targets: within one category, targets that share a category_order
			// collapse to a single entry.
			SortedSet<ActionBarTarget> actionBarTargets = new TreeSet<ActionBarTarget>(new Comparator<ActionBarTarget>() {
				@Override
				public int compare(ActionBarTarget lhs, ActionBarTarget rhs) {
					return lhs.json.path("category_order").asInt() - rhs.json.path("category_order").asInt();
				}
			});
			// Every category gets a set, even an empty one, so the later lookups by category name
			// find an entry.
			categoryToContents.put(currentCat.get("category").asText(), actionBarTargets);
		}
		for (ActionBarTarget target : twiceActivity.getUIManager().getNavigationManager().getAllTargets()) {
			if (target.json.has("category")) {
				// Each target's category must be listed in target_categories; otherwise get
				// returns null before add is called.
				categoryToContents.get(target.json.get("category").asText()).add(target);
			}
		}
	}
	
	/**
	 * Add nav drawer entries which never change (the account section)
	 */
	private void addPermanentNavDrawerEntries(LayoutInflater layoutInflater) {
		// The header and both account rows use null keys, so they are inflated on every rebuild
		// and never restyled by target-change resets.
		addOrResetNavdrawerItem("ACCOUNT", layoutInflater,true, false, false, false, null);
		// Starts empty; onModelChange below fills in the text.
		View accountNameView = addOrResetNavdrawerItem("", layoutInflater, false, false, false, false, null); 
		// Passing isLastItem gives this row the last-row background that closes the account
		// section.
		View signInOutView = addOrResetNavdrawerItem("", layoutInflater, false, true, false, false, null); 
		userNameLabel = (TwiceTextView) accountNameView;
		signInOutButton = (TwiceTextView) signInOutView;
		// Signed in, this shows SIGNOUT; signed out, it shows SIGNIN or INSTALLPROMO (see
		// attemptInvertSignedInStatus).
		StandardTapHandler.handle(signInOutView, new Runnable() {
			@Override
			public void run() {
				attemptInvertSignedInStatus(DialogType.SIGNOUT);
			}
		});
		// Replaces the red colour that addOrResetNavdrawerItem gives ordinary rows.
		userNameLabel.setTextColor(twiceActivity.getResources().getColor(R.color.twice_whitebg_standard_text_color));
		StandardTapHandler.handle(accountNameView, new Runnable() {
			@Override
			public void run() {
				attemptInvertSignedInStatus(DialogType.ACCOUNTINFO);
			}
		});
		// Removing before adding keeps repeated rebuilds from registering this listener more than
		// once.
		twiceActivity.getBackendManager().getAccountModel().removeListener(this);
		twiceActivity.getBackendManager().getAccountModel().addListener(this);
		// Syncs the two new rows right away with a null event rather than waiting for the next
		// model change.
		onModelChange(twiceActivity.getBackendManager().getAccountModel(), null);
	}


	/**
	 * PRECONDITION: compileActionBarResources() has been recently called
	 */
	private void resetActionBarSystemNavDrawerEntries(LayoutInflater layoutInflater) {
		AppLog.assertTrue(categoryToContents != null && categoryEntries != null);
		// Walks the categories in nav_drawer_order, which sets the order of the category sections.
		for (JsonNode jsonNode : categoryEntries) {
			SortedSet<ActionBarTarget> currentContent = categoryToContents.get(jsonNode.get("category").asText());
			resetNavdrawerItems(jsonNode, currentContent, layoutInflater);
		}
	}

	private void resetNavdrawerItems(JsonNode json, SortedSet<ActionBarTarget> contents, LayoutInflater layoutInflater) {
        final ActionBarTarget[] navigationTargets = contents.toArray(new ActionBarTarget[0]);
		ActionBarTarget currentTarget = twiceActivity.getUIManager().getNavigationManager().getCurrentTarget();
		// When the current target is not central (for example the drawer itself), the row to
		// highlight is the target named by the central view; an empty converted name means no row
		// is highlighted.
		if (!"central".equals(currentTarget.json.get("location").asText())) {
			String centralName = twiceActivity.getUIManager().getCentralViewManager().getCurrentActionBarTargetName();
			String beautifiedName = StringUtils.toDisplayText(centralName);
			if (beautifiedName.length() > 0) {
				currentTarget = twiceActivity.getUIManager().getNavigationManager().getTarget(beautifiedName);
			} else {
				currentTarget = null;
			}
		}
		// The header sits directly above the first row, so it gets the "above selected" background
		// when that first row is current.
		addOrResetNavdrawerItem(StringUtils.toCaps(json.get("display_string").asText()), layoutInflater, true, 
								false, false,
								navigationTargets.length > 0 && navigationTargets[0] == currentTarget, json.get("category").asText()); 
		for (int i = 0; i < navigationTargets.length; i++) {
			// With three targets and the current one at index 1: row 0 is above the selected row,
			// row 1 is selected, and row 2 is last.
			final boolean isLastItem = i == navigationTargets.length - 1;
			final ActionBarTarget currentNavigationTarget = navigationTargets[i]; 
			StandardTapHandler.handle(
				addOrResetNavdrawerItem(currentNavigationTarget.getDisplayString(), layoutInflater,
									false,
									isLastItem,
									currentNavigationTarget == currentTarget,
									!isLastItem && navigationTargets[i + 1] == currentTarget,
									currentNavigationTarget.json.get("name").asText()),
				UIRun.wrap(new Runnable() {
					@Override
					public void run() {
						twiceActivity.getUIManager().getNavigationManager().requestNavigateTo(currentNavigationTarget);
					}
				})
			);
		}
	}

	private View addOrResetNavdrawerItem(String displayText, LayoutInflater layoutInflater, boolean isSubHeader, 
										boolean isLastItem, boolean isSelectedItem, boolean isAboveSelectedItem,
										String cachedKey) {
		final TwiceTextView result;
		
		// A cached view keeps its position in the layout, and new views are appended, so layout
		// order is the order in which each key was first created.
		if (cachedKey != null && actionBarNameToView.containsKey(cachedKey)) {
			result = (TwiceTextView) actionBarNameToView.get(cachedKey);
		} else {
			result = (TwiceTextView) layoutInflater.inflate(R.layout.twice_activity_navigation_drawer_item, navdrawerLinearLayout, false);
			navdrawerLinearLayout.addView(result);
			if (cachedKey != null) {
				actionBarNameToView.put(cachedKey, result);
			}
		}
		
		final Resources res = twiceActivity.getResources();
		
		result.setText(displayText);
		// Selected styling takes priority over subheader styling; headers are never passed as
		// selected.
		if (isSelectedItem) {
			result.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.twice_small_caps_header_text_size));
			result.setTextColor(res.getColor(R.color.twice_white));
			result.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		} else if (isSubHeader) {
			result.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.twice_subheader_text_size));
			result.setTextColor(res.getColor(R.color.twice_gray));
			result.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		} else {
			result.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.twice_small_caps_header_text_size));
			result.setTextColor(res.getColor(R.color.twice_red));
			result.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}

		// Captured first so the padding can be restored after the background change.
		int paddingLeft = result.getPaddingLeft();
		int paddingRight = result.getPaddingRight();
		int paddingTop = result.getPaddingTop();
		int paddingBottom = result.getPaddingBottom();
		
		// Priority runs selected, then above-selected, then last, then standard; a last row that
		// is also current gets the selected background.
		if (isSelectedItem) {
			result.setBackgroundResource(R.drawable.nav_drawer_row_selected);
		} else if (isAboveSelectedItem) {
			result.setBackgroundResource(R.drawable.nav_drawer_row_next_selected);
		} else if (isLastItem) {
			result.setBackgroundResource(R.drawable.nav_drawer_row_last);
		} else {
			result.setBackgroundResource(R.drawable.nav_drawer_row_standard);
		}

		// setBackgroundResource may reset the padding, so restore it
		result.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		return result;
	}

	/**
	 * The text is chosen on the calling thread and set on the view's thread through postToView;
	 * nothing happens before the button exists.
	 */
	protected void updateSignInOutButton(final AccountModel tam) {
		if (signInOutButton != null && tam != null) {
			final String text;
			if (tam.isSignedIn()) {
				text = StringUtils.toCaps(signInOutButton.getResources().getString(R.string.sign_out_string_caps));
			} else {
				text = StringUtils.toCaps(signInOutButton.getResources().getString(R.string.sign_in_string_caps));
			}
			UIRun.postToView(signInOutButton, new Runnable() {
				@Override
				public void run() {
					signInOutButton.setText(text);
				}
			});
		}
	}

	/**
	 * A signed-in user sees the email passed through toDisplayText; a signed-out user sees
	 * "Guest". The label is visible in both cases.
	 */
	protected void updateUserNameLabel(final AccountModel tam) {
		UIRun.postToView(userNameLabel, new Runnable() {
			@Override
			public void run() {
				if (tam.isSignedIn()) {
					userNameLabel.setVisibility(View.VISIBLE);
					String userName = tam.getSignedInEmail();
					userNameLabel.setText(StringUtils.toDisplayText(userName));
				} else {
					userNameLabel.setVisibility(View.VISIBLE);
					userNameLabel.setText("Guest");
				}	
			}
		});
	}

	/**
	 * Reached both through the model listener and directly from addPermanentNavDrawerEntries with
	 * a null event; only AccountModel changes are acted on.
	 */
	@Override
	public void onModelChange(Model model, ModelEvent event) {
		if (model instanceof AccountModel) {
			AccountModel tam = (AccountModel) model;
			updateSignInOutButton(tam);
			updateUserNameLabel(tam);
		}
	}
	
	/**
	 * Signed in, this shows the dialog for the row that was tapped; signed out, both rows lead to
	 * INSTALLPROMO when a promo is pending, otherwise to SIGNIN.
	 */
	protected void attemptInvertSignedInStatus(DialogType signedInDialog) {
		if (twiceActivity.getBackendManager().getAccountModel().isSignedIn()) {
			twiceActivity.getUIManager().getDialogsManager().requestShow(signedInDialog);
		} else {
			DialogType signedOutDialog = twiceActivity.getBackendManager().getAccountModel().isInstallPromoPending() ? DialogType.INSTALLPROMO : DialogType.SIGNIN;
			twiceActivity.getUIManager().getDialogsManager().requestShow(signedOutDialog);
		}
	}

	/**
	 * Mirrors onResume. The account listener removed here is added again when onResume rebuilds
	 * the rows through addPermanentNavDrawerEntries.
	 */
	public void onPause() {
		EventBus eb = twiceActivity.getUIManager().getEventBus();
		eb.unregisterEventBusClientFor(EventType.ACTION_BAR_TARGET_CHANGE, this);
		eb.unregisterEventBusClientFor(EventType.ACTION_BAR_TARGET_DETAILS_CHANGE, this);
		twiceActivity.getBackendManager().getAccountModel().removeListener(this);
	}

}
