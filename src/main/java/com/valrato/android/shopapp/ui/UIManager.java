/*
 * Owns the per-activity user interface helpers of the shop app and hands them out through getters:
 * font, link handling, event bus, side panel and central view managers, action bar and drawer
 * delegates, navigation and dialogs. A new instance either builds everything fresh or, when given
 * the manager of a replaced activity, rebuilds each helper from its predecessor and then strips
 * the old one. The lifecycle calls onStart, onResume and onPause move it between a paused and an
 * active state, and the first activation schedules the dialogs manager and the CartTimerTask at
 * fixed rates. Static helpers queue alpha fades per view and wire keyboard actions on a final text
 * field, while the instance also opens external links, resolves hero asset paths and loads asset
 * HTML into text views.
 */
package com.valrato.android.shopapp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.FloatEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.valrato.android.R;
import com.valrato.android.common.util.StringUtils;
import com.valrato.android.common.ui.sidepanel.InterceptingFrameLayout;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.LogLevel;
import com.valrato.android.shopapp.TwiceActivity;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.model.AccountModel;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.tasks.CartTimerTask;
import com.valrato.android.shopapp.ui.actionbar.ActionBarDelegate;
import com.valrato.android.shopapp.ui.actionbar.ActionBarNavManager;
import com.valrato.android.shopapp.ui.actionbar.NavigationDrawerDelegate;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.effects.DefaultLinkMovementMethod;
import com.valrato.android.shopapp.ui.home.CentralViewManager;
import com.valrato.android.shopapp.ui.shop.SearchResultViewFactory;
import com.valrato.android.shopapp.ui.sidepanel.SidepanelFlowManager;
import com.valrato.android.shopapp.ui.widgets.CanNameResources;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;
import com.valrato.android.shopapp.ui.widgets.TwiceTypefaceSpan;

import java.io.IOException;
import java.io.InputStream;
import java.util.WeakHashMap;

/**
 * One instance serves one activity; after a configuration change, the activity's new manager takes
 * over the old one's state through the constructor.
 */
public class UIManager {

    public final static int SIDEBAR_ANIMATION_DURATION = 300;

    /**
     * Every helper reference from here down to navigationManager is set to null in beDead once a
     * newer manager has taken over.
     */
    TwiceActivity activity;
    SidepanelFlowManager sidepanelFlowManager;
    CentralViewManager centralViewManager;
    SearchResultViewFactory searchResultViewFactory;
    DefaultLinkMovementMethod defaultLinkMovementMethod;
    Typeface twiceFont;
    TwiceTypefaceSpan twiceTypefaceSpan;
    EventBus eventBus;
    CanNameResources canNameResources;
    DialogsManager dialogsManager;
    ActionBarDelegate actionBarDelegate;
    NavigationDrawerDelegate navigationDrawerDelegate;
    ActionBarNavManager navigationManager;
    protected ViewJuggler viewJuggler;
    /**
     * The CartTimerTask, which is scheduled every 333 ms on the first activation except in test
     * runs.
     */
    CartTimerTask backendLiasion;

    /**
     * Stays true for a manager built without a predecessor until its first real pause; a manager
     * built from a previous one starts false.
     */
    boolean coldBoot = true;

    /**
     * Copied from the previous manager on recreation, otherwise false until setIsDirectedActivity
     * changes it.
     */
    boolean isDirectedActivity = false;
    /**
     * Debug info: how many restarts has this app record seen?
     */
    private int _debugRestarts = 0;

    /**
     * Upon destroy, mark it dead!
     */
    boolean isDead = false;
    /**
     * These three counters, like the restart count, only feed log messages.
     */
    private int _debugStart = 0;
    private int _debugResume = 0;
    private int _debugPause = 0;

    /**
     * The order matters here: alwaysSetupFromScratch must run first because it finds the view
     * juggler and central view manager that both setup paths use, and setupFromPrevious must read
     * the old manager before beDead nulls its fields. Passing null builds a cold-boot manager.
     * Passing the prior manager raises the restart count by one, so a manager recreated twice logs
     * 2.
     */
    public UIManager(TwiceActivity activity, UIManager m) {
        this.activity = activity;
        alwaysSetupFromScratch();
        if (m != null) {
            isDirectedActivity = m.isDirectedActivity;
            coldBoot = false;
            setupFromPrevious(m);
            this._debugRestarts = m._debugRestarts + 1;
            m.beDead();
        } else {
            setupFromScratch();
        }

        AppLog.log("UIManager constructor: "+coldBoot+" "+_debugRestarts, LogLevel.TWO);
    }

    public void setIsDirectedActivity (boolean value){
        this.isDirectedActivity = value;
    }
    public boolean isDirectedActivity (){
        return isDirectedActivity;
    }
    public boolean isColdBoot() {
        return coldBoot;
    }

    public ActionBarNavManager getNavigationManager() {
        return navigationManager;
    }



    public Typeface getTwiceFont() {
        return twiceFont;
    }
    public SidepanelFlowManager getSidepanelFlowManager() {
        return sidepanelFlowManager;
    }

    public EventBus getEventBus() {
        return eventBus;
    }
    public CentralViewManager getCentralViewManager() {
        return centralViewManager;
    }
    public CanNameResources getCanNameResources () {
        return canNameResources;
    }

    public SearchResultViewFactory getSearchResultViewFactory() {
        return searchResultViewFactory;
    }

    public DefaultLinkMovementMethod getDefaultLinkMovementMethod() {
        return defaultLinkMovementMethod;
    }

    public ViewJuggler getViewJuggler() {
        return viewJuggler;
    }

    public ActionBarDelegate getActionBarDelegate() {
        return actionBarDelegate;
    }

    public NavigationDrawerDelegate getNavigationDrawerDelegate() {
        return navigationDrawerDelegate;
    }

    public TwiceActivity getTwiceActivity () {
        return activity;
    }



    /**
     * Builds the helpers that are never carried over between managers and looks up views in the
     * activity's current layout, so the activity's views must already be in place.
     */
    protected void alwaysSetupFromScratch () {
        defaultLinkMovementMethod = new DefaultLinkMovementMethod(activity);
        // The font is loaded from the app's assets again for every new manager.
        twiceFont = Typeface.createFromAsset(activity.getAssets(), "IdealSans-Light-Pro.otf");
        twiceTypefaceSpan = new TwiceTypefaceSpan(this);
        canNameResources = new CanNameResources(activity);
        eventBus = new EventBus(this);
        this.viewJuggler = (ViewJuggler)activity.findViewById(R.id.home_and_navbar_container);
        if (activity.getResources().getDimensionPixelSize(R.dimen.right_panel_width) == 0) {
            // No fixed right panel width: the right panel fills its parent
            View rp = activity.findViewById(R.id.right_panel);
            ViewGroup.LayoutParams params = rp.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            rp.setLayoutParams(params);
        }
        searchResultViewFactory = new SearchResultViewFactory((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                activity.getBackendManager().getPhotoLoader());
        centralViewManager = (CentralViewManager)activity.findViewById(R.id.central_view_manager);

        // Empty the animation library's static map of proxies via reflection
        try {
            // The field is static, so get(null) reads it; any failure, such as the field not
            // existing, is only logged and setup carries on.
            java.lang.reflect.Field activeAnimators = com.nineoldandroids.view.animation.AnimatorProxy.class.getDeclaredField("PROXIES");
            activeAnimators.setAccessible(true);
            ((WeakHashMap<?, ?>) activeAnimators.get(null)).clear();
        } catch (final Exception ex) {
            AppLog.dumpThrowable(ex);
        }



    }

    /**
     * Disables a manager whose replacement has taken over. The event bus is turned into a trap
     * before it is dropped, helper references are cleared, and isDead makes the removal callback
     * registered in onStartAndOrResume do nothing.
     */
    protected void beDead() {
        eventBus.beATrap();
        activity = null; sidepanelFlowManager=null; centralViewManager=null; searchResultViewFactory=null;
        defaultLinkMovementMethod=null; twiceFont=null; twiceTypefaceSpan=null; eventBus=null;
        canNameResources=null; dialogsManager=null; actionBarDelegate=null; navigationDrawerDelegate=null;
        navigationManager=null; backendLiasion=null; isDead = true;

    }

    /**
     * On configuration resets we attempt to carry stuff over from the old UI Manager.
     */
    protected void setupFromPrevious (UIManager m) {
        AppLog.assertTrue(m!=null);
        // Keeps the user on the same page by reading the name field of the old navigation target's
        // JSON, so the old manager must have a current target with a name.
        navigationManager = new ActionBarNavManager(activity, m.getNavigationManager().getCurrentTarget().json.get("name").asText());
        // The new CartTimerTask is built from the old one together with the activity's current
        // cart model.
        backendLiasion = new CartTimerTask (activity, activity.getBackendManager().getCartModel(), m.backendLiasion);
        navigationDrawerDelegate = new NavigationDrawerDelegate(activity, m.getNavigationDrawerDelegate());
        sidepanelFlowManager = new SidepanelFlowManager(activity.getSupportFragmentManager(), viewJuggler, this, m.getSidepanelFlowManager());
        actionBarDelegate = new ActionBarDelegate(activity, m.getActionBarDelegate());
        centralViewManager.setup(activity, this,
                m.getCentralViewManager());
        dialogsManager = new DialogsManager(activity, m.dialogsManager);
    }

    /**
     * Execute effectively when the activity is booted up.
     */
    protected void setupFromScratch() {
        // A fresh start lands on the looks page, the same target that goHome navigates to.
        navigationManager = new ActionBarNavManager (activity, "looks");
        backendLiasion = new CartTimerTask (activity, activity.getBackendManager().getCartModel());
        navigationDrawerDelegate = new NavigationDrawerDelegate(activity);
        // Each helper here gets null where setupFromPrevious passes the old manager's counterpart.
        sidepanelFlowManager = new SidepanelFlowManager(activity.getSupportFragmentManager(), viewJuggler, this, null);
        actionBarDelegate = new ActionBarDelegate(activity, null);
        centralViewManager.setup(activity, this, null);
        dialogsManager = new DialogsManager(activity, null);
    }

    public void onCreate () {

    }





    /**
     * Always tries to activate; if the manager is already active, onStartAndOrResume ignores the
     * call and logs an error.
     */
    public void onStart () {
        _debugStart++;
        onStartAndOrResume();
    }


    /**
     * Activates only when paused. In the usual onStart then onResume pair, onStart clears paused,
     * so this call does nothing. After an onPause, onResume activates again.
     */
    public void onResume () {
        _debugResume++;
        if (paused) {
            onStartAndOrResume();
        }
    }



    /**
     * Do the same thing in start and resume - here.
     * Set up listeners and whatnot.
     */
    protected void onStartAndOrResume () {
        // Reaching this branch means a start or resume came without a pause in between; the three
        // counters in the message show how many of each have run.
        if (!paused) {
            AppLog.error("UIManager.onStartAndOrResume not paused? "+_debugStart+" "+_debugResume+" "+_debugPause);
        } else {
            // Delegates resume in the order navigation, action bar, drawer, and onPause pauses
            // them in the reverse order.
            navigationManager.onResume();
            actionBarDelegate.onResume();
            navigationDrawerDelegate.onResume();

            // The pollers are scheduled once per manager. Their run identifier comes back on every
            // start and resume, so scheduling them again would add another copy of each.
            if (!pollersScheduled) {
                activity.getBackendManager().scheduleAtFixedRate(UIRun.wrap(dialogsManager), 500);
            }

            // A new removal callback is built and handed to the view juggler on every activation.
            // It checks isDead because a dead manager's side panel manager is null.
            Runnable onRemove = UIRun.wrap(new Runnable() {
                @Override
                public void run() {
                    if (!isDead) {
                        sidepanelFlowManager.currentToNextTransition();
                    }
                }
            });

            viewJuggler.init((InterceptingFrameLayout)activity.findViewById(R.id.left_panel),
                    (InterceptingFrameLayout)activity.findViewById(R.id.right_panel), onRemove);
            // Test runs skip the periodic backendLiasion run. All other setups run it every 333 ms
            // from the first start, and the dialogs manager runs every 500 ms from then.
            if(!pollersScheduled && !GlobalContext.getInstance().isTestRun()) {
                activity.getBackendManager().scheduleAtFixedRate(UIRun.wrap(backendLiasion), 333);
            }
            // Set even in test runs, so this manager never schedules the CartTimerTask at any
            // later activation.
            pollersScheduled = true;
            paused = false;
        }
    }


    /**
     * Switches the event bus to active mode; endActiveWindow switches it back to passive mode.
     */
    public void beginActiveWindow() {
        eventBus.toActiveMode();
    }
    public void endActiveWindow() {
        eventBus.toPassiveMode();
    }

    /**
     * A dialog window now covers the activity (FrameFragment.onStart). The dialog dims the activity
     * itself, and the event bus stays active because dialogs talk through it (REPLACE_COUPON), so
     * nothing here pauses.
     */
    public void onDialogTakeover() {
    }
    /**
     * The dialog window is gone (FrameFragment.onStop).
     */
    public void onDialogSurrender() {
    }

    /**
     * Starts true so that the first onStart activates the manager.
     */
    private boolean paused = true;
    private boolean pollersScheduled = false;
    /**
     * Only the first pause after an activation does any work; later calls while paused only raise
     * the counter. A pause also ends cold boot, so isColdBoot returns false for the rest of this
     * manager's life.
     */
    public void onPause () {
        this._debugPause ++;
        if (!paused) {
            paused = true;
            coldBoot = false;
            navigationDrawerDelegate.onPause();
            actionBarDelegate.onPause();
            navigationManager.onPause();
        }
    }





    /**
     * A generic link transition handler...
     */
    public void triggerAppLink(String target) {
        // Targets are compared as exact strings, so any other spelling falls through to the
        // message at the end.
        if ("com.valrato.android.shopapp.ui.dialogs.FAQScreen.class".equals(target)) {
            doActionViewFaq();
        } else if ("com.valrato.android.shopapp.ui.UIManager.onActionWebsite".equals(target)) {
            doActionVisitWebsite();
        } else if ("com.valrato.android.shopapp.ui.UIManager.onActionFeedback".equals(target)) {
            doActionSendFeedback();
        } else if ("com.valrato.android.shopapp.ui.UIManager.onActionVisitTwiceFacebookPage".equals(target)) {
            doActionVisitFacebook();
        } else if ("com.valrato.android.shopapp.ui.dialogs.AppInfoScreen.class".equals(target)) {
            doActionAppInfo();
        } else {
            activity.showMessage("TODO - transition to: " + target);
        }
    }


    protected void doActionVisitWebsite() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.storefront.example"));
        activity.startActivity(i);
    }
    protected void doActionVisitFacebook() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.facebook.com/examplestore"));
        activity.startActivity(i);
    }
    protected void doActionViewFaq () {
        dialogsManager.requestShow(DialogsManager.DialogType.FAQ);
    }

    protected void doActionAppInfo () {
        dialogsManager.requestShow(DialogsManager.DialogType.APP_INFO);
    }




    /**
     * Trigger the Android Activity Launcher to run an email intent.
     */
    protected void doActionSendFeedback() {
        // With no signed-in email the subject is "Mobile Feedback " with a trailing space; for a
        // signed-in email X it is "Mobile Feedback  From X", with two spaces after Feedback.
        String signedInEmail = activity.getBackendManager().getAccountModel().getSignedInEmail();
        Intent i;
        i = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        i.setType("message/rfc822");
        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "hello@storefront.example" });
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Mobile Feedback "+(signedInEmail == null ? "" : " From "+signedInEmail));
        i.putExtra(android.content.Intent.EXTRA_TEXT, "");
        // If no app can take the chooser intent, the exception is caught and a message is shown
        // instead.
        try {
            activity.startActivity(Intent.createChooser(i, "Send email..."));
        } catch (android.content.ActivityNotFoundException ex) {
            activity.showMessage("You have no email client setup on this device!");
        }
    }


    // -------------------- Navigation Methods ----------------------------------------------------


    /**
     * The 'home' screen is a singular location
     */
    public boolean goHome () {
        // Side panels are dismissed before the navigation request. The result is true only when
        // neither the left nor the right track of the view juggler is still animating after both
        // requests.
        sidepanelFlowManager.dismissAllSidepanels();
        navigationManager.requestNavigateTo("looks");
        return !viewJuggler.getLeftTrack().isAnimating() && !viewJuggler.getRightTrack().isAnimating();
    }


    public void tearDown() {
        // Tearing down only pauses, so calling it twice or after onPause changes nothing but the
        // pause counter.
        onPause();
    }



    // ---------------- HeroResource stuff ------------------------------------------------------------------

    public InputStream openHeroResource (String pathLink) throws IOException {
        if (pathLink.indexOf("assets://") != 0) {
            throw new UnsupportedOperationException("Haven't coded for other hero locaitons!");
        }
        return activity.getAssets().open(pathLink.substring("assets://".length()));
    }

    /**
     * Value holder that pairs a display name with a list of can names and a category, as returned
     * by getHeroResourceBrands.
     */
    public static class HeroResourcesBrandsResponse {
        public final String dispName;
        public final String[] canNames;
        public final String category;
        public HeroResourcesBrandsResponse (String dispName, String[] canNames, String category) {
            this.dispName = dispName;
            this.canNames = canNames;
            this.category = category;
        }
    }

    public HeroResourcesBrandsResponse[] getHeroResourceBrands (String pathLink) {
        if (pathLink == null) {
            return null;
        } else if (pathLink.indexOf("assets://heros/001") == 0) {
            return new HeroResourcesBrandsResponse[] {
                    new HeroResourcesBrandsResponse("Ann Taylor", new String[]{"ann-taylor",
                            "banana-republic", "jcrew", "nordstrom"}, "tops"),
                    new HeroResourcesBrandsResponse("Zara", new String[]{"zara","urban-outfitters",
                            "bcbgmaxazria", "anthropologie", "topshop", "asos"}, "pants")
            };
        } else if (pathLink.indexOf("assets://heros/005") == 0) {
            return new HeroResourcesBrandsResponse[] {
                    new HeroResourcesBrandsResponse(
                            "J.Crew", new String[] {
                            "ann-taylor", "gap", "banana-republic", "jcrew", "madewell"},
                            "tops"),
                    new HeroResourcesBrandsResponse(
                            "BB Dakota", new String[] {
                            "bb-dakota", "urban-outfitters", "zara", "topshop", "asos","free-people"},
                            "skirts")
            };
        } else if (pathLink.indexOf("assets://heros/002") == 0) {
            return new HeroResourcesBrandsResponse[] {
                    new HeroResourcesBrandsResponse("Ann Taylor", new String[]{"ann-taylor",
                            "banana-republic", "jcrew", "nordstrom"}, "tops"),
                    new HeroResourcesBrandsResponse("Michael Kors", new String[]{"michael-kors","guess",
                            "bebe", "armani-exchange", "express", "club-monaco"}, "dresses")
            };
        } else if (pathLink.indexOf("assets://heros/003") == 0) {
            return new HeroResourcesBrandsResponse[] {
                    new HeroResourcesBrandsResponse("Gap", new String[]{"gap",
                            "banana-republic", "jcrew", "american-eagle-outfitters", "eddie-bauer"}, "tops"),
                    new HeroResourcesBrandsResponse("Levi's", new String[]{"levis","urban-outfitters",
                            "blank-nyc", "gap", "american-eagle-outfitters", "dknyc", "express"}, "jeans")
            };
        } else if (pathLink.indexOf("assets://heros/004") == 0) {
            return new HeroResourcesBrandsResponse[] {
                    new HeroResourcesBrandsResponse("Banana Republic", new String[]{"banana-republic",
                            "ann-taylor", "calvin-klein", "jcrew", "kenneth-cole"}, "tops"),
                    new HeroResourcesBrandsResponse("BCBGMAXAZRIA", new String[]{"bcbgmaxazria","zara",
                            "jcrew", "bebe", "club-monaco", "nordstrom"}, "pants")
            };
        } else {
            return null;
        }
    }



    /**
     * A class used to coordinate a view and the animation associated with that view.
     */
    static class ViewValueAnimatorHolder {
        /**
         * The view whose monitor guards the queue and whose tag, under VIEW_TAG_KEY, holds the
         * holder that is currently running.
         */
        final View which;
        final ValueAnimator current;
        final boolean showAtStart;
        final boolean hideAtEnd;
        /**
         * The next holder waiting on the same view; start appends new holders to the end of this
         * chain.
         */
        ViewValueAnimatorHolder next = null;
        /**
         * Queues this holder behind the view's tagged holder if there is one, otherwise runs it at
         * once. For example, dimView followed right away by undimView on the same view fades in
         * fully and only then fades out.
         */
        public void start () {
            // Are you forming a queue?
            synchronized (which) {
                ViewValueAnimatorHolder waiting = (ViewValueAnimatorHolder)which.getTag(VIEW_TAG_KEY);
                if (waiting != null) {
                    // Then you must wait until waitig runs
                    while (waiting.next != null) {
                        waiting = waiting.next;
                    }
                    // Form the queue - do not start yet...
                    waiting.next = this;
                } else {
                    // Not in a queue - go!
                    actuallyStart();
                }
            }
        }
        /**
         * Registers end and cancel handling before starting, shows the view first when asked, and
         * tags the view with this holder so that later starts queue behind it.
         */
        private void actuallyStart () {
            current.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewValueAnimatorHolder.this.onEnd();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    ViewValueAnimatorHolder.this.onEnd();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            if (showAtStart) {
                which.setVisibility(View.VISIBLE);
            }
            synchronized (which) {
                which.setTag(VIEW_TAG_KEY, this);
            }
            current.start();

        }
        /**
         * Runs when the animation ends or is cancelled. With nothing queued, the tag is cleared so
         * the next start runs at once. If the tag still points here, the linked holder starts
         * directly. Otherwise another holder has taken the tag, so next goes back through start
         * and queues behind it.
         */
        final void onEnd () {
            if (hideAtEnd) {
                which.setVisibility(View.GONE);
            }
            synchronized (which) {
                // Pop yourself off the queue - go to the next one!
                if (next == null) {
                    which.setTag(VIEW_TAG_KEY, null);
                } else {
                    // Ok - last check
                    if (which.getTag(VIEW_TAG_KEY) == this) {
                        next.actuallyStart();
                    } else {
                        next.start();
                    }
                }
            }
        }
        public ViewValueAnimatorHolder(View which, ValueAnimator dimmerAnimator,
                                       boolean showAtStart, boolean hideAtEnd) {
            this.which = which;
            this.current = dimmerAnimator;
            this.showAtStart = showAtStart;
            this.hideAtEnd = hideAtEnd;
        }
        // in the view, we'll save the holder with this key...
        public static final int VIEW_TAG_KEY = 0x49201924;
    }


    /**
     * Fades the view from transparent to opaque over 200 ms. It makes the view visible before the
     * fade, leaves it visible afterwards, and queues behind any fade already running on the view.
     */
    public static final void dimView (View dimmerView) {
        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(dimmerView, "alpha", 0f, 1f);
        valueAnimator.setDuration(200);
        valueAnimator.setEvaluator(new FloatEvaluator());
        ViewValueAnimatorHolder holder = new ViewValueAnimatorHolder(dimmerView, valueAnimator, true, false);
        holder.start();
    }

    /**
     * Fades the view from opaque to transparent over 200 ms and sets it to GONE when the fade ends
     * or is cancelled.
     */
    public static final void undimView (View dimmerView) {
        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(dimmerView, "alpha", 1f, 0f);
        valueAnimator.setDuration(200);
        valueAnimator.setEvaluator(new FloatEvaluator());
        ViewValueAnimatorHolder holder = new ViewValueAnimatorHolder(dimmerView, valueAnimator, false, true);
        holder.start();
    }


    /**
     * Does nothing when either argument is null. A model with no signed-in email clears the label;
     * otherwise the label shows the cart_signed_in_label_prefix string, a space and the email.
     */
    public void updateUserNameLabel (TextView tv, AccountModel signInModel) {
        if (tv == null || signInModel == null) return;
        String name = signInModel.getSignedInEmail();
        if (name == null) {
            tv.setText("");
        } else {
            tv.setText(activity.getResources().getString(R.string.cart_signed_in_label_prefix)+" "+name);
        }
    }

    public DialogsManager getDialogsManager() {
        return dialogsManager;
    }


    /**
     * When the keyboard's search or done action fires on the last field, or Enter is pressed
     * there, the given callback runs and the event is consumed; any other action returns false and
     * is left to the system.
     */
    public static void standardLastEditTextSoftKeyboardHandler (EditText lastEditText, final Runnable onClickSignIn) {
        lastEditText.setOnEditorActionListener (new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                        ||(actionId == EditorInfo.IME_ACTION_DONE)) {
                    handled = true;
                }
                // Next for atleast the sign in button signing up
                if (!handled && event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
                    handled = true;
                }

                if (handled) {
                    onClickSignIn.run();
                }

                return handled;
            }
        });
    }


    /**
     * Toggles the filter dialog, but only on a page that has a search category and while the
     * action bar's search button is active; otherwise the press is ignored.
     */
    public void onSearchButtonAction () {
        if (getNavigationManager().getSearchCategoryForCurrentPage() != null && actionBarDelegate != null && actionBarDelegate.isSearchButtonActive()) {
            if (getDialogsManager().isShowing(DialogType.SHOWFILTER)) {
                getDialogsManager().requestHide(DialogType.SHOWFILTER);
            } else {
                getDialogsManager().requestShow(DialogType.SHOWFILTER);
            }
        }
    }



    public Object getTwiceTypefaceSpan() {
        return twiceTypefaceSpan;
    }





    /**
     * Clickability and link movement are set at once on the calling thread. Reading and parsing
     * the asset runs on the backend manager's executor when async is true, or right away on the
     * caller otherwise. In both cases the text is set through UIRun.runOnUiThread.
     */
    public void loadAssetHtmlInto(final TwiceTextView view, final String assetPath, boolean async) {

        view.setClickable(true);
        view.setMovementMethod(getDefaultLinkMovementMethod());

        Runnable toRun = new Runnable () {

            // Written by the parsing run before toFinish is posted, then read by toFinish when it
            // sets the text.
            Spanned spanned;
            Runnable toFinish = UIRun.wrap(new Runnable() {
                public void run() {
                    view.setText(spanned, TextView.BufferType.SPANNABLE);
                }
            });

                @Override
                public void run() {
                    String html;
                    try {
                        html = StringUtils.readStream(getTwiceActivity().getAssets().open(assetPath));
                    } catch (IOException e) {
                        // A missing or unreadable asset becomes an unchecked exception. In async
                        // mode it is thrown on the executor's thread, and the text is never set.
                        throw new RuntimeException(e);
                    }
                    spanned = Html.fromHtml(html);
                    UIRun.runOnUiThread(toFinish, false, true);
                }
            };

        if (async) {
            activity.getBackendManager().execute(toRun);
        } else {
            toRun.run();
        }

    }

    /**
     * Shows the item's details through the side panel flow manager.
     */
    public void showItem(ShopItem item) {
        getSidepanelFlowManager().showItemDetails(item);
    }
}
