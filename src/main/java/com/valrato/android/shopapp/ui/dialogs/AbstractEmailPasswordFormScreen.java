/*
 * Base for the sign-in and create-account style pages: it binds the email and password fields,
 * decides whether the page is in promo mode, and submits a request when the user confirms.
 * Subclasses supply the request through generateAjaxAction, the window setup and the page to show
 * on success. Three inputs trigger doAction: the keyboard action on the password field, the next
 * button and the optional Facebook button. The ignoreInputs flag keeps a second submission from
 * starting while one is running. A Facebook sign-in result is stored in facebookConnectInfo so
 * that the subclass can build its request from it instead of from the typed fields.
 */
package com.valrato.android.shopapp.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.api.request.FacebookConnectRequest;
import com.valrato.android.shopapp.api.request.RequestState;
import com.valrato.android.shopapp.ui.UIManager;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.FacebookConnectInfo;
import com.valrato.android.shopapp.ui.widgets.FacebookUtils;
import com.valrato.android.shopapp.ui.widgets.FacebookUtils.FacebookConnectSignInListener;

/**
 * Abstract base class for the pages that accept email and password text entry.
 */
public abstract class AbstractEmailPasswordFormScreen extends PageFragment {
        
    /**
     * Boolean key looked up first in the saved instance state and then in the fragment arguments.
     */
    public static final String BUNDLE_KEY_IN_PROMO_MODE = "bundle_promo_mode";
    
    protected EditText email;
    protected EditText password;
    /**
     * Left null here; a subclass assigns it in its own onCreateView, after this class's, so that
     * abstractSetupWindow can wire it in onStart.
     */
    protected View signInWithFacebook;
    
    protected boolean inPromoMode; 
    
    public boolean isInPromoMode() {
        return inPromoMode; 
    }

    /**
     * True from the start of doAction until the request callback runs, or until execute reports it
     * could not start; while true, doAction does nothing.
     */
    boolean ignoreInputs = false;
    
    /**
     * Set only by a successful Facebook sign-in. Once set it is kept, so later submissions from
     * this page use it instead of the email and password.
     */
    FacebookConnectInfo facebookConnectInfo;
    
    protected FacebookConnectInfo getFacebookConnectInfo() {
        return facebookConnectInfo;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // bind controls.
        email = (EditText)view.findViewById(R.id.ui_dialogs_email);
        email.setTypeface(getTwiceActivity().getUIManager().getTwiceFont());
        password = (EditText)view.findViewById(R.id.ui_dialogs_password);
        password.setTypeface(getTwiceActivity().getUIManager().getTwiceFont());
        // Pressing the keyboard's final action on the password field submits, the same as the next
        // button.
        UIManager.standardLastEditTextSoftKeyboardHandler(password, new Runnable() {
            public void run() {
                doAction();
            }});
        
        // determine if we're in promo mode..
        if (savedInstanceState != null && savedInstanceState.containsKey(AbstractEmailPasswordFormScreen.BUNDLE_KEY_IN_PROMO_MODE)) {
            // Saved state wins over the arguments, and with neither present the page is not in
            // promo mode.
            inPromoMode = savedInstanceState.getBoolean(AbstractEmailPasswordFormScreen.BUNDLE_KEY_IN_PROMO_MODE);
        } else if (getArguments() != null && getArguments().containsKey(AbstractEmailPasswordFormScreen.BUNDLE_KEY_IN_PROMO_MODE)) {
            inPromoMode = getArguments().getBoolean(AbstractEmailPasswordFormScreen.BUNDLE_KEY_IN_PROMO_MODE);
        } else {
            inPromoMode = false;
        }
        
        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // setup the title, etc.

        ContentsFragment contentsFragment = getContentsFragment();
        // Called from onStart rather than onCreateView because it uses the contents fragment's
        // buttons.
        abstractSetupWindow(contentsFragment);
        
        // setup the next button.
        contentsFragment.getNextButton().setActionOnClick(new Runnable() {
            public void run() {
                doAction();
            }});
    }
        
    /**
     * Hooks for subclasses; generateAjaxAction must not return null, since doAction calls execute
     * on its result straight away.
     */
    protected abstract void setupWindow(final ContentsFragment contentsFragment);
    protected abstract FacebookConnectRequest generateAjaxAction();
    protected abstract void changePageBasedOnResult(final FacebookConnectRequest action);
    
    /**
     * Runs the generated action, showing the throbbing button while it is in progress.
     * On success the page is changed based on the result; otherwise the error is handled.
     */
    protected void doAction() {
        // Guards against double submission, for example a keyboard action and a button tap in
        // quick succession.
        if (!ignoreInputs) {
            ignoreInputs = true;
            final ContentsFragment contentsFragment = getContentsFragment();
            
            final FacebookConnectRequest action = generateAjaxAction();
            // execute returns whether the request started; the callback runs only in that case and
            // clears ignoreInputs so the page accepts input again.
            if (action.execute(new Runnable() {
                public void run() {
                    ignoreInputs = false;
                    // back to regular button state.
                    contentsFragment.getNextButton().setButtonState(NextButtonState.TEXT);
                    // Any state other than SUCCESS is treated as an error and its message is
                    // passed to the app context.
                    if (action.getState() == RequestState.SUCCESS) {
                        changePageBasedOnResult(action);
                    } else {
                        // error handling.
                        action.getAppContext().sendErrorMessage(action.getErrorMessage());
                    }                    
                }})) {
                // switch to "throbbing button" mode.
                contentsFragment.getNextButton().setButtonState(NextButtonState.THROBBING);
                ignoreInputs = true;
            } else {
                // The request never started, so input is re-enabled right away and no callback
                // will follow.
                ignoreInputs = false;
                onDoActionFailure();
            }
        }
    }

    /**
     * Sets up the window and, if present, the Facebook connect button.
     */
    protected final void abstractSetupWindow(final ContentsFragment contentsFragment) {
        // setup the back button.
        contentsFragment.getBackButton().setActionOnClickToDefault();
        // The back button is set to its default action before the subclass hook, so a subclass can
        // still override it.
        setupWindow(contentsFragment);
        if (signInWithFacebook != null) {
            StandardTapHandler.handle(signInWithFacebook, new Runnable() {
                public void run() {
                    final Runnable doWithFbConnectInfo = new Runnable() {
                        public void run() {
                            doAction();
                        }};
                        
                    // Without stored info, the Facebook sign-in flow runs first and the submission
                    // continues from its success callback; with stored info it submits straight
                    // away.
                    if (facebookConnectInfo == null) {
                        FacebookUtils.doFacebookConnectSignIn(getTwiceActivity(), new FacebookConnectSignInListener() {
                            public void onFacebookConnectSuccess(final FacebookConnectInfo info) {
                                AppLog.assertTrue(info != null);
                                facebookConnectInfo = info;
                                // run the original thing again, now that we have the info.
                                doWithFbConnectInfo.run();
                            }
                            
                            public void onFacebookConnectFailure(final Throwable e) {
                                // On failure the error is only logged and facebookConnectInfo
                                // stays null, so the next tap starts the sign-in flow again.
                                AppLog.dumpThrowable(e);
                            }});
                    } else {
                        doWithFbConnectInfo.run();
                    }
                }});
        }
    }
    
    /**
     * Subclasses may override this to react when execute reports that the request could not start.
     */
    protected void onDoActionFailure() {
        AppLog.error("CreateAccountAction.doAction() failed.");
    }
}
